/*
 * Carries a status response for an export, with no fields of its own beyond the status and message
 * from AbstractRestResponse, written as a "response" XML element. A single JAXBContext is built
 * when the class loads and shared by all calls, and each read or write creates its own
 * unmarshaller or marshaller. convertToXmlString writes into an in-memory buffer and decodes it as
 * UTF-8, matching the encoding set in write. read disables DTDs and external entities on the StAX
 * reader.
 */
package de.welvenor.enactment.message.workflow;

import de.welvenor.enactment.message.AbstractRestResponse;
import de.welvenor.enactment.message.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Uses the same root name as the statistic response; each class has its own context, so the class
 * passed to read decides how a document is bound.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestExportResponse extends AbstractRestResponse {

    private static final JAXBContext CONTEXT;
    static {
        try {
            CONTEXT = JAXBContext.newInstance(RestExportResponse.class);
        } catch (final JAXBException e) {
            throw new RuntimeException("can not create JAXBContext", e);
        }
    }

    public static String convertToXmlString(final RestExportResponse response, final boolean format) throws JAXBException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        write(response, output, format);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static RestExportResponse read(final InputStream input) throws JAXBException {
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();

        // parse without DTDs and external entities
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // The cast matches the only class this context binds; XMLStreamException is wrapped
            // below, so callers deal only with JAXBException.
            return (RestExportResponse) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
        } catch (final XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    public static void write(final RestExportResponse response, final OutputStream output, final boolean format) throws JAXBException {
        final Marshaller marshaller = CONTEXT.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);

        marshaller.marshal(response, output);
    }

    /**
     * JAXB needs this constructor when reading a document.
     */
    public RestExportResponse() {
        super();
    }

    public RestExportResponse(final Status status) {
        super(status);
    }

    public RestExportResponse(final Status status, final String message) {
        super(status, message);
    }
}
