package de.welvenor.processor.common.scripting;

import de.welvenor.processor.common.Constants;
import de.welvenor.processor.common.adapter.Base64Adapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * <p>
 * <code>RestScriptPatchingRequest</code>.
 * </p>
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name = "scripting")
public class RestScriptPatchingRequest {

    /** the thread safe JAXB context */
    private static final JAXBContext CONTEXT;

    static {
        try {
            // RestScriptingRequest also uses the root name scripting. Each class has its own
            // context, so a document is read as the class whose read method is called.
            CONTEXT = JAXBContext.newInstance (RestScriptPatchingRequest.class);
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
    public static String convertToXmlString (final RestScriptPatchingRequest request, final boolean format) throws JAXBException {

        // The output is UTF-8 because of the encoding set in write, and it is decoded with the
        // matching charset.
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
    public static RestScriptPatchingRequest read (final InputStream input) throws JAXBException {

        // A new unmarshaller is created per call because instances are not thread safe.
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
        // no DTDs and no external entities in incoming documents
        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty (XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty (XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try {
            return (RestScriptPatchingRequest) unmarshaller.unmarshal (factory.createXMLStreamReader (input));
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
    public static void write (final RestScriptPatchingRequest request, final OutputStream output, final boolean format)
            throws JAXBException {

        final Marshaller marshaller = CONTEXT.createMarshaller();
        // This encoding must stay in step with the UTF-8 decode in convertToXmlString.
        marshaller.setProperty (Marshaller.JAXB_ENCODING, "UTF-8");
        // When format is true, the XML is indented; when it is false, it is compact.
        marshaller.setProperty (Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf (format));
        marshaller.marshal (request, output);
    }

    /** the code referenced by the script */
    @XmlValue
    @XmlJavaTypeAdapter (Base64Adapter.class)
    private String code;

    /** the name of the script */
    @XmlAttribute (name = "scriptName")
    private String scriptName;

    /**
     * <p>
     * Constructor.
     * </p>
     */
    public RestScriptPatchingRequest() {

        // Both fields stay null when the XML has no scriptName attribute or no text.
        this (null, null);
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param code
     * @param scriptName
     */
    public RestScriptPatchingRequest (final String code, final String scriptName) {

        // There are no checks; either value may be null. Base64Adapter converts code whenever it
        // is read or written as XML.
        this.code = code;
        this.scriptName = scriptName;
    }

    /**
     * <p>
     * <code>getCode</code>.
     * </p>
     * 
     * @return
     */
    public String getCode() {

        return this.code;
    }

    /**
     * <p>
     * <code>getScriptName</code>.
     * </p>
     * 
     * @return
     */
    public String getScriptName() {

        return this.scriptName;
    }

    /**
     * <p>
     * <code>setCode</code>.
     * </p>
     * 
     * @param code
     */
    public void setCode (final String code) {

        this.code = code;
    }

    /**
     * <p>
     * <code>setScriptName</code>.
     * </p>
     * 
     * @param scriptName
     */
    public void setScriptName (final String scriptName) {

        this.scriptName = scriptName;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        return "RestScriptPatchingRequest [scriptName=" + this.scriptName + ", code=" + this.code + "]";
    }
}
