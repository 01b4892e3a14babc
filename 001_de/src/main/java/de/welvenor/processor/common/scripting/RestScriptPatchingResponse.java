package de.welvenor.processor.common.scripting;

import de.welvenor.processor.common.AbstractRestResponse;
import de.welvenor.processor.common.Constants;
import de.welvenor.processor.common.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * <code>RestScriptPatchingResponse</code>.
 * </p>
 */
@XmlRootElement (name = "response")
@XmlAccessorType (XmlAccessType.FIELD)
public class RestScriptPatchingResponse extends AbstractRestResponse {

    /** the thread safe JAXB context */
    private static final JAXBContext CONTEXT;

    static {
        try {
            // The context is created once per class load. If that fails, the class cannot be used.
            CONTEXT = JAXBContext.newInstance (RestScriptPatchingResponse.class);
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
    public static String convertToXmlString (final RestScriptPatchingResponse response, final boolean format) throws JAXBException {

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
    public static RestScriptPatchingResponse read (final InputStream input) throws JAXBException {

        // A new unmarshaller is created per call, since unmarshallers are not thread safe.
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
        return (RestScriptPatchingResponse) unmarshaller.unmarshal (input);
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
    public static void write (final RestScriptPatchingResponse response, final OutputStream output, final boolean format)
            throws JAXBException {

        final Marshaller marshaller = CONTEXT.createMarshaller();
        // This encoding and the decode in convertToXmlString must match.
        marshaller.setProperty (Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty (Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf (format));
        marshaller.marshal (response, output);
    }

    /** the number of patched scripts */
    @XmlElement (name = "patchCount", required = true)
    private int count = 0;

    /**
     * <p>
     * Constructor.
     * </p>
     */
    public RestScriptPatchingResponse() {

        // empty
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param status
     */
    public RestScriptPatchingResponse (final Status status) {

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
    public RestScriptPatchingResponse (final Status status, final String message) {

        super (status, message);
    }

    /**
     * <p>
     * <code>getCount</code>.
     * </p>
     * 
     * @return
     */
    public int getCount() {

        // The count is 0 until it is set. Without schema validation, JAXB does not enforce
        // required, so a document lacking patchCount also reads as 0.
        return this.count;
    }

    /**
     * <p>
     * <code>setCount</code>.
     * </p>
     * 
     * @param count
     */
    public void setCount (final int count) {

        // There is no range check; any int, negative included, is written as given.
        this.count = count;
    }
}
