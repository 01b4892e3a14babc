/*
 * Carries the outcome of a script evaluation and converts it to and from XML with JAXB under the
 * scripting-report root. That outcome is the status, an optional message, log entries, an
 * evaluation id, and a start time and duration with its unit. A single JAXBContext created at
 * class load is shared by read and write, which make a fresh unmarshaller or marshaller per call.
 * convertToXmlString buffers write's output and decodes it. Getters turn an absent message or
 * absent log list into empty values, and the start time is copied on the way in and out.
 */
package de.welvenor.processor.common.scripting;

import de.welvenor.processor.common.Constants;
import de.welvenor.processor.common.Status;
import de.welvenor.processor.common.adapter.DateAdapter;
import de.welvenor.processor.common.adapter.TrimStringAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "scripting-report")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestScriptingResponse {
	private final static JAXBContext CONTEXT;

	static {
		// A failure here aborts class loading, so every later use of the class fails.
		try {
			CONTEXT = JAXBContext.newInstance(RestScriptingResponse.class);
		} catch (final JAXBException e) {
			throw new RuntimeException("can not create JAXBContext", e);
		}
	}

	public static String convertToXmlString(final RestScriptingResponse report, final boolean format)
			throws JAXBException {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		write(report, outStream, format);
		// Decoding must match the UTF-8 encoding that write sets on the marshaller.
		return new String(outStream.toByteArray(), Constants.Charset.UTF_8);
	}

	public static RestScriptingResponse read(final InputStream inputStream) throws JAXBException {
		final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();

		return (RestScriptingResponse) unmarshaller.unmarshal(inputStream);
	}

	public static void write(final RestScriptingResponse scriptingReport, final OutputStream outputStream,
			final boolean format) throws JAXBException {
		// A JAXB marshaller is not thread-safe like the shared context, so each call creates its
		// own.
		final Marshaller marshaller = CONTEXT.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
		marshaller.marshal(scriptingReport, outputStream);
	}

	@XmlAttribute(name = "duration", required = true)
	private long duration = -1;

	@XmlAttribute(name = "durationUnit", required = true)
	private TimeUnit durationUnit = TimeUnit.MILLISECONDS;

	@XmlAttribute(name = "evaluation-id", required = true)
	private UUID evaluationId = EMPTY;

	@XmlElementWrapper(name = "logs")
	@XmlElement(name = "log")
	private List<LogEntry> logEntries = null;

	@XmlElement(name = "message")
	@XmlJavaTypeAdapter(TrimStringAdapter.class)
	private String message = null;

	@XmlAttribute(name = "start")
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date startTime = new Date(0);

	@XmlAttribute(name = "status", required = true)
	private Status status = Status.OK;

	private final static UUID EMPTY = new UUID(0, 0);

	public RestScriptingResponse() {
		this(Status.OK);
	}

	public RestScriptingResponse(final Status status) {
		this.status = status;
	}

	public RestScriptingResponse(final Status status, final String message) {
		this.status = status;
		this.message = message;
	}

	public long getDuration() {
		return this.duration;
	}

	public TimeUnit getDurationUnit() {
		return this.durationUnit;
	}

	public UUID getEvaluationId() {
		return this.evaluationId;
	}

	public List<LogEntry> getLogEntries() {
		// Gives an immutable empty list instead of null. A stored list is returned as it is, so
		// changes made through it reach this response.
		if (this.logEntries == null) {
			return Collections.emptyList();
		}
		return this.logEntries;
	}

	public String getMessage() {
		if (this.message == null) {
			return "";
		}
		return this.message;
	}

	public Date getStartTime() {
		// Returns a copy so a caller changing the Date cannot alter the stored start time.
		return new Date(this.startTime.getTime());
	}

	public Status getStatus() {
		return this.status;
	}

	public boolean isSuccess() {
		return this.status == Status.OK;
	}

	public void setDuration(final long duration) {
		this.duration = duration;
	}

	public void setDurationUnit(final TimeUnit durationUnit) {
		this.durationUnit = durationUnit;
	}

	public void setEvaluationId(final UUID evaluationId) {
		this.evaluationId = evaluationId;
	}

	public void setLogEntries(final List<LogEntry> logEntries) {
		// Keeps the caller's list itself, not a copy.
		this.logEntries = logEntries;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public void setStartTime(final Date startTime) {
		// Copies the argument for the same reason as getStartTime; a null startTime throws
		// NullPointerException here and leaves the old value.
		this.startTime = new Date(startTime.getTime());
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "RestScriptingResponse [duration=" + this.duration + ", durationUnit=" + this.durationUnit
				+ ", evaluationId=" + this.evaluationId + ", message=" + this.message + ", startTime="
				+ this.startTime + ", status=" + this.status + "]";
	}
}
