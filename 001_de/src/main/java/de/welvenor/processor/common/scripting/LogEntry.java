package de.welvenor.processor.common.scripting;

import de.welvenor.processor.common.adapter.DateAdapter;
import de.welvenor.processor.common.adapter.TrimStringAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * <code>LogEntry</code>.
 * </p>
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name = "log")
public final class LogEntry {

    /**
     * <p>
     * <code>LogLevel</code>.
     * </p>
     */
    public static enum LogLevel {

        DEBUG,
        ERROR,
        INFO,
        WARN;
    }

    /** the level of the log entry */
    @XmlAttribute (name = "level")
    private LogLevel level = LogLevel.INFO;

    /** the message to log */
    @XmlValue
    @XmlJavaTypeAdapter (TrimStringAdapter.class)
    private String message = "";

    /** the timestamp when the message was generated */
    @XmlAttribute (name = "timestamp")
    @XmlJavaTypeAdapter (DateAdapter.class)
    private Date timestamp = new Date (0L);

    /**
     * <p>
     * Constructor.
     * </p>
     */
    public LogEntry() {

        // With field access, JAXB builds entries through this constructor. The epoch timestamp,
        // the INFO level and the empty message remain for any part missing from the XML.
        this (new Date (0L), LogLevel.INFO, "");
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param timestamp
     * @param level
     * @param message
     */
    public LogEntry (final Date timestamp, final LogLevel level, final String message) {

        // The date is copied, so later changes to the caller's Date do not alter this entry. A
        // null timestamp throws NullPointerException here.
        this.timestamp = new Date (timestamp.getTime());
        this.level = level;
        this.message = message;
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param level
     * @param message
     */
    public LogEntry (final LogLevel level, final String message) {

        // The entry is stamped with the current time when it is constructed.
        this (new Date(), level, message);
    }

    /**
     * <p>
     * <code>getLevel</code>.
     * </p>
     * 
     * @return
     */
    public LogLevel getLevel() {

        return this.level;
    }

    /**
     * <p>
     * <code>getMessage</code>.
     * </p>
     * 
     * @return
     */
    public String getMessage() {

        return this.message;
    }

    /**
     * <p>
     * <code>getTimestamp</code>.
     * </p>
     * 
     * @return
     */
    public Date getTimestamp() {

        // A copy is returned, so callers cannot change the stored timestamp.
        return new Date (this.timestamp.getTime());
    }

    /**
     * <p>
     * <code>setLevel</code>.
     * </p>
     * 
     * @param level
     */
    void setLevel (final LogLevel level) {

        // The setters are package-private, so only this package can change an entry after it is
        // constructed.
        this.level = level;
    }

    /**
     * <p>
     * <code>setMessage</code>.
     * </p>
     * 
     * @param message
     */
    void setMessage (final String message) {

        this.message = message;
    }

    /**
     * <p>
     * <code>setTimestamp</code>.
     * </p>
     * 
     * @param timestamp
     */
    void setTimestamp (final Date timestamp) {

        // This makes the same copy as the constructor does; null is not accepted.
        this.timestamp = new Date (timestamp.getTime());
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        return "LogEntry [timestamp=" + this.timestamp + ", level=" + this.level + ", message=" + this.message + "]";
    }
}
