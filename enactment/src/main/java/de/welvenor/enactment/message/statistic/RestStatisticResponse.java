/*
 * Carries a status response with an optional list of statistic periods, written as a "response"
 * XML element and converted to and from UTF-8 XML with JAXB. Status and message handling come from
 * AbstractRestResponse. One shared JAXBContext, built at class load, serves all calls, and each
 * read or write creates its own unmarshaller or marshaller. convertToXmlString writes into an
 * in-memory buffer and decodes it as UTF-8. read disables DTDs and external entities on the StAX
 * reader and wraps stream errors in JAXBException.
 */
package de.welvenor.enactment.message.statistic;

import de.welvenor.enactment.message.AbstractRestResponse;
import de.welvenor.enactment.message.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestStatisticResponse extends AbstractRestResponse {

    /**
     * If creation fails, the unchecked exception makes initialization of the class fail.
     */
    private static final JAXBContext CONTEXT;
    static {
        try {
            CONTEXT = JAXBContext.newInstance(RestStatisticResponse.class);
        } catch (final JAXBException e) {
            throw new RuntimeException("can not create JAXBContext", e);
        }
    }

    public static String convertToXmlString(final RestStatisticResponse response, final boolean format) throws JAXBException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        write(response, output, format);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static RestStatisticResponse read(final InputStream input) throws JAXBException {
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();

        // parse without DTDs and external entities
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // The context is built for this class only, so the unmarshalled root is cast to it.
            return (RestStatisticResponse) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
        } catch (final XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    public static void write(final RestStatisticResponse response, final OutputStream output, final boolean format) throws JAXBException {
        final Marshaller marshaller = CONTEXT.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);

        marshaller.marshal(response, output);
    }

    /**
     * Written as a periods element holding one period element per entry; a null list leaves out
     * the periods element, while an empty list writes it with no children.
     */
    @XmlElementWrapper(name = "periods")
    @XmlElement(name = "period")
    private List<StatisticPeriod> periods;

    /**
     * Needed by JAXB for reading; periods stays null until set or read.
     */
    public RestStatisticResponse() {
        super();
    }

    public RestStatisticResponse(final Status status) {
        super(status);
    }

    public RestStatisticResponse(final Status status, final String message) {
        super(status, message);
    }

    /**
     * Returns the stored list itself, unlike the copied dates in the request, so changes by the
     * caller show up in this response.
     */
    public List<StatisticPeriod> getPeriods() {
        return periods;
    }

    public void setPeriods(final List<StatisticPeriod> periods) {
        this.periods = periods;
    }
}
