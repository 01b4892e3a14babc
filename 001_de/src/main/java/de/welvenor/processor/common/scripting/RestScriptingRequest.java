package de.welvenor.processor.common.scripting;

import de.welvenor.processor.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * <code>RestScriptingRequest</code>.
 * </p>
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name = "scripting")
public class RestScriptingRequest {

    /** the thread safe JAXB context */
    private static final JAXBContext CONTEXT;

    static {
        try {
            // The context is built once. Its only root is this class, so read returns a
            // RestScriptingRequest even though the root name is shared with
            // RestScriptPatchingRequest.
            CONTEXT = JAXBContext.newInstance (RestScriptingRequest.class);
        } catch (final JAXBException e) {
            throw new RuntimeException ("can not create JAXBContext", e);
        }
    }

    /**
     * <p>
     * <code>convertToXmlString</code>.
     * </p>
     * 
     * @param request
     * @param format
     * @return
     * @throws JAXBException
     */
    public static String convertToXmlString (final RestScriptingRequest request, final boolean format) throws JAXBException {

        // The output is UTF-8, matching the encoding set in write.
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        write (request, output, format);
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
    public static RestScriptingRequest read (final InputStream input) throws JAXBException {

        // A new unmarshaller is created per call because instances are not thread safe.
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
        // no DTDs and no external entities in incoming documents
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty (XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty (XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            return (RestScriptingRequest) unmarshaller.unmarshal (factory.createXMLStreamReader (input));
        } catch (final XMLStreamException e) {
            throw new JAXBException (e);
        }
    }

    /**
     * <p>
     * <code>write</code>.
     * </p>
     * 
     * @param request
     * @param output
     * @param format
     * @throws JAXBException
     */
    public static void write (final RestScriptingRequest request, final OutputStream output, final boolean format) throws JAXBException {

        final Marshaller marshaller = CONTEXT.createMarshaller();
        // This encoding must match the UTF-8 decode in convertToXmlString.
        marshaller.setProperty (Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty (Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf (format));
        marshaller.marshal (request, output);
    }

    /** the logging level for the execution */
    @XmlAttribute (name = "logging")
    private Logging logging = Logging.REPORT;

    /** the scripts to execute */
    @XmlElement (name = "script")
    @XmlElementWrapper (name = "scripts")
    private List<RestScript> scripts;

    /** the wait timeout for the execution */
    @XmlAttribute (name = "timeout")
    private long timeout = 60;

    /** the wait timeout time unit for the execution */
    @XmlAttribute (name = "timeoutUnit")
    private TimeUnit timeoutTimeUnit = TimeUnit.SECONDS;

    /**
     * <p>
     * <code>getLogging</code>.
     * </p>
     * 
     * @return
     */
    public Logging getLogging() {

        return this.logging;
    }

    /**
     * <p>
     * <code>getScripts</code>.
     * </p>
     * 
     * @return
     */
    public List<RestScript> getScripts() {

        // The field is null when the XML has no scripts wrapper or setScripts got null. Callers
        // then receive an immutable empty list. Otherwise the live list is returned, so changes
        // made through it alter this request.
        if (this.scripts == null) {
            return Collections.emptyList();
        }
        return this.scripts;
    }

    /**
     * <p>
     * <code>getTimeout</code>.
     * </p>
     * 
     * @return
     */
    public long getTimeout() {

        // Value and unit are kept apart. The defaults 60 and SECONDS give a one-minute wait. For
        // example, timeout 500 with timeoutUnit MILLISECONDS means half a second.
        return this.timeout;
    }

    /**
     * <p>
     * <code>getTimeoutTimeUnit</code>.
     * </p>
     * 
     * @return
     */
    public TimeUnit getTimeoutTimeUnit() {

        // The unit is written and read as the enum constant name, for example SECONDS.
        return this.timeoutTimeUnit;
    }

    /**
     * <p>
     * <code>setLogging</code>.
     * </p>
     * 
     * @param logging
     */
    public void setLogging (final Logging logging) {

        this.logging = logging;
    }

    /**
     * <p>
     * <code>setScripts</code>.
     * </p>
     * 
     * @param scripts
     */
    public void setScripts (final List<RestScript> scripts) {

        this.scripts = scripts;
    }

    /**
     * <p>
     * <code>setTimeout</code>.
     * </p>
     * 
     * @param timeout
     */
    public void setTimeout (final long timeout) {

        // There is no range check; zero or negative values are stored as given.
        this.timeout = timeout;
    }

    /**
     * <p>
     * <code>setTimeoutTimeUnit</code>.
     * </p>
     * 
     * @param timeoutTimeUnit
     */
    public void setTimeoutTimeUnit (final TimeUnit timeoutTimeUnit) {

        this.timeoutTimeUnit = timeoutTimeUnit;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        return "RestScriptingRequest [logging=" + this.logging + ", timeout=" + this.timeout + ", timeoutTimeUnit=" + this.timeoutTimeUnit
                + "]";
    }
}
