/*
 * Maps the "scripting-report" response that carries the result of a run. It adds an evaluation id,
 * a start time, a duration with its unit, Base64-encoded payload and trace elements, and a "logs"
 * wrapper of LogEntry elements to the fields of AbstractRestResponse. Defaults apply when a value
 * is never set: a duration of -1, the EMPTY id and a start at the epoch. One JAXBContext built at
 * class load is shared, each call gets its own marshaller or unmarshaller, and output is UTF-8.
 */
package de.welvenor.enactment.message.scripting;

import de.welvenor.enactment.message.AbstractRestResponse;
import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.adapter.Base64Adapter;
import de.welvenor.enactment.message.adapter.DateTimeAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "scripting-report")
public class RestScriptingResponse extends AbstractRestResponse {

  /**
   * Building the context here also covers LogEntry, which is reached through the logEntries field.
   */
  private static final JAXBContext CONTEXT;

  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestScriptingResponse.class);
    } catch (final JAXBException e) {
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  public static String convertToXmlString(final RestScriptingResponse response, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(response, output, format);
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static RestScriptingResponse read(final InputStream input) throws JAXBException {
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    // Reads with default unmarshaller settings; the cast fails if the root is not this type.
    return (RestScriptingResponse) unmarshaller.unmarshal(input);
  }

  public static void write(final RestScriptingResponse response, final OutputStream output, final boolean format) throws JAXBException {
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(response, output);
  }

  /**
   * Built from two zero longs and used as the evaluation id until one is set.
   */
  private static final UUID EMPTY = new UUID(0, 0);

  /**
   * Counted in durationUnit; for example 1500 with MILLISECONDS is 1.5 s, and
   * TimeUnit.MILLISECONDS.toSeconds(1500) truncates that to 1.
   */
  @XmlElement(name = "duration", required = true)
  private long duration = -1L;

  @XmlElement(name = "durationUnit", required = true)
  private TimeUnit durationUnit = TimeUnit.MILLISECONDS;

  @XmlElement(name = "evaluation-id", required = true)
  private UUID evaluationId = EMPTY;

  /**
   * Null until set or read, so getLogEntries has to handle null.
   */
  @XmlElementWrapper(name = "logs")
  @XmlElement(name = "log")
  private List<LogEntry> logEntries = null;

  @XmlElement(name = "payload")
  @XmlJavaTypeAdapter(Base64Adapter.class)
  private String payload;

  @XmlElement(name = "start")
  @XmlJavaTypeAdapter(DateTimeAdapter.class)
  private Date startTime = new Date(0);

  @XmlElement(name = "trace")
  @XmlJavaTypeAdapter(Base64Adapter.class)
  private String trace;

  public RestScriptingResponse() {
    // for JAXB
  }
  
  public RestScriptingResponse(final Status status) {
    super(status);
  }

  public RestScriptingResponse(final Status status, final String message) {
    super(status, message);
  }

  public long getDuration() {
    return duration;
  }

  public TimeUnit getDurationUnit() {
    return durationUnit;
  }

  public UUID getEvaluationId() {
    return evaluationId;
  }

  /**
   * When no list is set this returns an immutable empty list, so adding to it throws
   * UnsupportedOperationException. Otherwise it returns the stored list itself, not a copy as
   * getScripts does in the request.
   */
  public List<LogEntry> getLogEntries() {
    if (logEntries == null) {
      return Collections.emptyList();
    }
    return logEntries;
  }

  public String getPayload() {
    return payload;
  }

  public Date getStartTime() {
    // Returns a copy so callers cannot change the stored start time.
    return new Date(startTime.getTime());
  }

  public String getTrace() {
    return trace;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setDurationUnit(TimeUnit durationUnit) {
    this.durationUnit = durationUnit;
  }

  public void setEvaluationId(UUID evaluationId) {
    this.evaluationId = evaluationId;
  }

  public void setLogEntries(List<LogEntry> logEntries) {
    this.logEntries = logEntries;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public void setStartTime(Date startTime) {
    // Copies the Date; a null value throws NullPointerException.
    this.startTime = new Date(startTime.getTime());
  }

  public void setTrace(String trace) {
    this.trace = trace;
  }

}
