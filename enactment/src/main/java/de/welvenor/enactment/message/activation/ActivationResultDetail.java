/*
 * One entry of an activation result, serialized by JAXB through its fields as four optional XML
 * attributes: message key, message text, URL and activation status. Any of them may be null. The
 * constructors set only subsets (status with message and optional URL, or message with optional
 * URL), and none sets the message key, which only setMessageKey or unmarshalling fills.
 */
package de.welvenor.enactment.message.activation;

import javax.annotation.CheckForNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The atom representing one result detail of an activation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActivationResultDetail {

    @CheckForNull
    @XmlAttribute(name = "messageKey")
    private String messageKey;

    @XmlAttribute(name = "message")
    @CheckForNull
    private String message;

    @CheckForNull
    @XmlAttribute(name = "url")
    private String url;

    @CheckForNull
    @XmlAttribute(name = "status")
    private ActivationStatus status;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling; all four
     * attributes start null.
     */
    public ActivationResultDetail() {
        // nothing to do
    }

    public ActivationResultDetail(final ActivationStatus status, final String message) {
        this.status = status;
        this.message = message;
    }

    public ActivationResultDetail(final ActivationStatus status, final String message, final String url) {
        this.status = status;
        this.message = message;
        this.url = url;
    }

    /**
     * Status stays null here, so readers of getStatus must handle entries that carry only text.
     */
    public ActivationResultDetail(final String message) {
        this.message = message;
    }

    public ActivationResultDetail(final String message, final String url) {
        this.message = message;
        this.url = url;
    }

    @CheckForNull
    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(@CheckForNull final String messageKey) {
        this.messageKey = messageKey;
    }

    @CheckForNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@CheckForNull final String message) {
        this.message = message;
    }

    @CheckForNull
    public String getUrl() {
        return url;
    }

    public void setUrl(@CheckForNull final String url) {
        this.url = url;
    }

    @CheckForNull
    public ActivationStatus getStatus() {
        return status;
    }

    public void setStatus(@CheckForNull final ActivationStatus status) {
        this.status = status;
    }
}
