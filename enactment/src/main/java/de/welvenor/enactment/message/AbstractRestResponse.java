/*
 * Base for XML response messages, with JAXB mapping the fields directly to a required status
 * attribute and an optional message attribute. Subclasses choose a constructor: status defaults to
 * OK when none is given, and message stays null until it is set.
 */
package de.welvenor.enactment.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractRestResponse {

    @XmlAttribute(name = "message")
    private String message = null;

    @XmlAttribute(name = "status", required = true)
    private Status status = Status.OK;

    protected AbstractRestResponse() {
        this(Status.OK);
    }

    protected AbstractRestResponse(final Status status) {
        this.status = status;
    }

    protected AbstractRestResponse(final Status status, final String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * @return The message, or an empty string if no message is set.
     */
    public final String getMessage() {
        // A null message reaches callers as an empty string, but toString reads the raw field and
        // so prints null.
        if (message == null) {
            return "";
        } else {
            return message;
        }
    }

    public final Status getStatus() {
        return status;
    }

    /**
     * @return {@code true} if the status is {@link Status#OK}, otherwise {@code false}.
     */
    public final boolean isSuccess() {
        // Only OK counts as success; any other value, including null passed to setStatus, returns
        // false.
        return status == Status.OK;
    }

    /**
     * Sets the message.
     */
    public final void setMessage(final String message) {
        this.message = message;
    }

    public final void setStatus(final Status status) {
        this.status = status;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + " [status=" + status + ", message=" + message + "]";
    }
}
