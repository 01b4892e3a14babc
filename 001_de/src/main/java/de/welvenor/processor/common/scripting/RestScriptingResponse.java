package de.welvenor.processor.common.scripting;

import de.welvenor.processor.common.AbstractRestResponse;
import de.welvenor.processor.common.Constants;
import de.welvenor.processor.common.Status;
import de.welvenor.processor.common.adapter.DateAdapter;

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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * <code>RestScriptingResponse</code>.
 * </p>
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name = "scripting-report")
public class RestScriptingResponse extends AbstractRestResponse {

    /** the thread safe JAXB context */
    private static final JAXBContext CONTEXT;

    /** an empty UUID */
    private static final UUID EMPTY = new UUID (0L, 0L);

    static {
        // The context is created once per class load. If that fails, the class cannot be used.
        try {
            CONTEXT = JAXBContext.newInstance (RestScriptingResponse.class);
        } catch (final JAXBException e) {
            throw new RuntimeException ("can not create JAXBContext", e);
        }
    }

    /**
     * <p>
     * <code>convertToXmlString</code>.
     * </p>
     * 
     * @param response
     * @param format
     * @return
     * @throws JAXBException
     */
    public static String convertToXmlString (final RestScriptingResponse response, final boolean format) throws JAXBException {

        // The bytes are UTF-8 because of write, and they are decoded with the same charset.
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        write (response, output, format);
        return new String (output.toByteArray(), Constants.Charset.UTF_8);
    }

    /**
     * <p>
     * <code>read</code>.
     * </p>
     * 
     * @param input
     * @return
     * @throws JAXBException
     */
    public static RestScriptingResponse read (final InputStream input) throws JAXBException {

        // A new unmarshaller is created per call, since unmarshallers are not thread safe.
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
        return (RestScriptingResponse) unmarshaller.unmarshal (input);
    }

    /**
     * <p>
     * <code>write</code>.
     * </p>
     * 
     * @param response
     * @param output
     * @param format
     * @throws JAXBException
     */
    public static void write (final RestScriptingResponse response, final OutputStream output, final boolean format) throws JAXBException {

        final Marshaller marshaller = CONTEXT.createMarshaller();
        // This encoding must stay in step with the UTF-8 decode in convertToXmlString.
        marshaller.setProperty (Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty (Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf (format));
        marshaller.marshal (response, output);
    }

    /** the time it took to execute the scripts */
    @XmlElement (name = "duration", required = true)
    private long duration = -1L;

    /** the unit of the duration */
    @XmlElement (name = "durationUnit", required = true)
    private TimeUnit durationUnit = TimeUnit.MILLISECONDS;

    /** the evaluation id */
    @XmlElement (name = "evaluation-id", required = true)
    private UUID evaluationId = EMPTY;

    /** the log entries that occurred */
    @XmlElementWrapper (name = "logs")
    @XmlElement (name = "log")
    private List<LogEntry> logEntries = null;

    /** the start time of the execution */
    @XmlElement (name = "start")
    @XmlJavaTypeAdapter (DateAdapter.class)
    private Date startTime = new Date (0L);

    /**
     * <p>
     * Constructor.
     * </p>
     */
    public RestScriptingResponse() {

        // empty
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param status
     */
    public RestScriptingResponse (final Status status) {

        super (status);
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param status
     * @param message
     */
    public RestScriptingResponse (final Status status, final String message) {

        super (status, message);
    }

    /**
     * <p>
     * <code>getDuration</code>.
     * </p>
     * 
     * @return
     */
    public long getDuration() {

        // The duration is -1 until setDuration is called. It is read together with durationUnit;
        // for example, 1500 with MILLISECONDS is 1.5 seconds.
        return this.duration;
    }

    /**
     * <p>
     * <code>getDurationUnit</code>.
     * </p>
     * 
     * @return
     */
    public TimeUnit getDurationUnit() {

        return this.durationUnit;
    }

    /**
     * <p>
     * <code>getEvaluationId</code>.
     * </p>
     * 
     * @return
     */
    public UUID getEvaluationId() {

        // The id is EMPTY until setEvaluationId is called. A null passed there is stored as is.
        return this.evaluationId;
    }

    /**
     * <p>
     * <code>getLogEntries</code>.
     * </p>
     * 
     * @return
     */
    public List<LogEntry> getLogEntries() {

        // A null list, the default, writes no logs wrapper and reads back as an immutable empty
        // list. An empty list writes an empty logs element. A non-null list is returned live, so
        // changes alter this response.
        if (this.logEntries == null) {
            return Collections.emptyList();
        }
        return this.logEntries;
    }

    /**
     * <p>
     * <code>getStartTime</code>.
     * </p>
     * 
     * @return
     */
    public Date getStartTime() {

        // A copy is returned, so callers cannot change the stored start time.
        return new Date (this.startTime.getTime());
    }

    /**
     * <p>
     * <code>setDuration</code>.
     * </p>
     * 
     * @param duration
     */
    public void setDuration (final long duration) {

        this.duration = duration;
    }

    /**
     * <p>
     * <code>setDurationUnit</code>.
     * </p>
     * 
     * @param durationUnit
     */
    public void setDurationUnit (final TimeUnit durationUnit) {

        this.durationUnit = durationUnit;
    }

    /**
     * <p>
     * <code>setEvaluationId</code>.
     * </p>
     * 
     * @param id
     */
    public void setEvaluationId (final UUID id) {

        // There is no check; whatever id is given replaces the current one.
        this.evaluationId = id;
    }

    /**
     * <p>
     * <code>setLogEntries</code>.
     * </p>
     * 
     * @param logEntries
     */
    public void setLogEntries (final List<LogEntry> logEntries) {

        this.logEntries = logEntries;
    }

    /**
     * <p>
     * <code>setStartTime</code>.
     * </p>
     * 
     * @param startTime
     */
    public void setStartTime (final Date startTime) {

        // The date is copied so that later changes to the caller's Date do not leak in. A null
        // start time throws NullPointerException.
        this.startTime = new Date (startTime.getTime());
    }
}
