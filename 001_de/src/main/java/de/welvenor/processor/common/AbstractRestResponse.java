/*
 * Base for REST response bodies that JAXB maps by field, carrying a status and an optional message
 * as XML attributes. Status defaults to OK, and isSuccess treats only OK as success.
 */
package de.welvenor.processor.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractRestResponse {

    /**
     * Stays null until set; getMessage reports it as "".
     */
    @XmlAttribute(name = "message")
    private String          message = null;

    @XmlAttribute(name = "status", required = true)
    private Status          status = Status.OK;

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
     * Turns an absent message into "" so callers need not check for null.
     */
    public final String getMessage() {
        if (this.message == null) {
            return "";
        }

        return this.message;
    }

    public final Status getStatus() {
        return this.status;
    }

    public final boolean isSuccess() {
        return this.status == Status.OK;
    }

    public final void setMessage(final String message) {
        this.message = message;
    }

    public final void setStatus(final Status status) {
        this.status = status;
    }

    @Override
    public final String toString() {
        final Class<?> clazz = this.getClass();
        // Uses the runtime subclass name and the raw field, so an unset message prints as null,
        // e.g. "RestInfoResponse [status=OK, message=null]".
        return clazz.getSimpleName() + " [status=" + this.status + ", message=" + this.message + "]";
    }

}
