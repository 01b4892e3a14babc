/*
 * Maps a scheduling response to and from XML under the root element "scripting-schedule", using
 * JAXB with field access. One JAXBContext is built once when the class loads and shared by every
 * call. Each read or write call creates its own Unmarshaller or Marshaller from that context.
 * convertToXmlString reuses write with an in-memory buffer and turns the bytes into a String. The
 * constructors pass status and message on to AbstractRestResponse.
 */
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
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <p>
 * <code>RestSchedulingResponse</code>.
 * </p>
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlRootElement (name = "scripting-schedule")
public class RestSchedulingResponse extends AbstractRestResponse {

    /** the thread safe JAXB context */
    private static final JAXBContext CONTEXT;

    static {
        try {
            CONTEXT = JAXBContext.newInstance (RestSchedulingResponse.class);
        } catch (final JAXBException e) {
            // A failure here makes class initialization fail, so no method of this class can be
            // used afterwards.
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
    public static String convertToXmlString (final RestSchedulingResponse response, final boolean format) throws JAXBException {

        // The in-memory buffer lets write serve both the stream and the String variant.
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        write (response, output, format);
        // The decoding charset has to match the JAXB_ENCODING that write sets, or non-ASCII
        // characters come back garbled.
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
    public static RestSchedulingResponse read (final InputStream input) throws JAXBException {

        // The context knows only this class, so a document with any other root element fails
        // inside unmarshal rather than at the cast.
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
        return (RestSchedulingResponse) unmarshaller.unmarshal (input);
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
    public static void write (final RestSchedulingResponse response, final OutputStream output, final boolean format)
            throws JAXBException {

        // A fresh Marshaller per call, because Marshaller instances are not thread safe while
        // CONTEXT is shared.
        final Marshaller marshaller = CONTEXT.createMarshaller();
        marshaller.setProperty (Marshaller.JAXB_ENCODING, "UTF-8");
        // True gives indented, line-broken XML; false writes it all on one line.
        marshaller.setProperty (Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.valueOf (format));
        marshaller.marshal (response, output);
    }

    /**
     * <p>
     * Constructor.
     * </p>
     */
    public RestSchedulingResponse() {

        // empty
    }

    /**
     * <p>
     * Constructor.
     * </p>
     * 
     * @param status
     */
    public RestSchedulingResponse (final Status status) {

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
    public RestSchedulingResponse (final Status status, final String message) {

        super (status, message);
    }
}
