/*
 * Maps one JAXB "log" element: the level and timestamp are attributes and the message is the
 * element text, passed through TrimStringAdapter. Timestamps are copied going in and going out, so
 * a caller who changes a Date it passed in or got back does not change the entry. The setters are
 * package-private, so outside this package an entry can only be changed through JAXB's field
 * access.
 */
package de.welvenor.enactment.message.scripting;

import de.welvenor.enactment.message.adapter.DateTimeAdapter;
import de.welvenor.enactment.message.adapter.TrimStringAdapter;

import java.util.Date;

import javax.annotation.CheckForNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "log")
public final class LogEntry {

  public static enum LogLevel {
    DEBUG,
    ERROR,
    INFO,
    WARN
  }

  /**
   * Stays INFO when a read document has no level attribute, because JAXB first runs the no-arg
   * constructor.
   */
  @XmlAttribute(name = "level")
  private LogLevel level = LogLevel.INFO;

  @XmlValue
  @XmlJavaTypeAdapter(TrimStringAdapter.class)
  private String message = "";

  @XmlAttribute(name = "timestamp")
  @XmlJavaTypeAdapter(DateTimeAdapter.class)
  private Date timestamp = new Date(0);


  /**
   * Used by JAXB; the timestamp starts at the epoch until the attribute is read.
   */
  public LogEntry() {
          this(new Date(0), LogLevel.INFO, "");
  }

  /**
   * The message may be null here, which overrides the package's non-null default, so getMessage
   * can return null; a null timestamp throws NullPointerException.
   */
  public LogEntry(final Date timestamp, final LogLevel level, @CheckForNull final String message) {
    this.timestamp = new Date(timestamp.getTime());
    this.level = level;
    this.message = message;
  }

  public LogEntry(final LogLevel level, @CheckForNull final String message) {
   // Stamps the entry with the current time.
   this(new Date(), level, message);
  }

  public LogLevel getLevel() {
    return level;
  }

  public String getMessage() {
      return message;
  }

  public Date getTimestamp() {
    return new Date(timestamp.getTime());
  }

  void setLevel(final LogLevel level) {
    this.level = level;
  }

  void setMessage(String message) {
    this.message = message;
  }

  void setTimestamp(final Date timestamp) {
    // A null timestamp throws NullPointerException.
    this.timestamp = new Date(timestamp.getTime());
  }


  @Override
  public String toString() {
    return "LogEntry [timestamp=" + timestamp + ", level=" + level + ", message=" + message + "]";
  }
}
