/*
 * Holds a start and end time as attributes of a "request" XML element and converts it to and from
 * UTF-8 XML with JAXB. A single JAXBContext, built when the class loads, is shared by every call,
 * while each read or write creates its own unmarshaller or marshaller. convertToXmlString goes
 * through write into an in-memory buffer. read parses through a StAX reader that has DTD and
 * external entity support turned off. Every constructor, getter and setter copies the Date, so the
 * caller's Date objects and the stored ones never share state.
 */
package de.welvenor.enactment.message.statistic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestStatisticRequest {

    /**
     * Built once because the context is costly to create; if creation fails, the unchecked
     * exception makes initialization of the class fail, and later uses of it fail too.
     */
    private static final JAXBContext CONTEXT;
    static {
        try {
            CONTEXT = JAXBContext.newInstance(RestStatisticRequest.class);
        } catch (final JAXBException e) {
            throw new RuntimeException("can not create JAXBContext", e);
        }
    }

    public static String convertToXmlString(final RestStatisticRequest request, final boolean format) throws JAXBException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        write(request, output, format);
        // Decoded as UTF-8 because write sets the marshaller encoding to UTF-8; changing only one
        // of the two would garble non-ASCII text.
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    public static RestStatisticRequest read(final InputStream input) throws JAXBException {
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();

        // parse without DTDs and external entities
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // The context knows only this class, so the cast matches the root element it can bind.
            return (RestStatisticRequest) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
        } catch (final XMLStreamException e) {
            // Stream errors from creating the reader or parsing are wrapped, so callers deal only
            // with JAXBException.
            throw new JAXBException(e);
        }
    }

    public static void write(final RestStatisticRequest request, final OutputStream output, final boolean format) throws JAXBException {
        final Marshaller marshaller = CONTEXT.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
        // When format is true, the output gets line breaks and indentation; when false, it is one
        // line.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);

        marshaller.marshal(request, output);
    }

    @XmlAttribute(name = "end", required = true)
    private Date end;

    @XmlAttribute(name = "start", required = true)
    private Date start;

    /**
     * JAXB needs this constructor for reading; start and end are both set to the current time, and
     * end may be a millisecond later because it comes from a second Date.
     */
    public RestStatisticRequest() {
        this(new Date());
    }

    public RestStatisticRequest(final Date start) {
        this(start, new Date());
    }

    /**
     * Dereferences both arguments, so a null start or end throws NullPointerException here,
     * matching the package's non-null parameter default.
     */
    public RestStatisticRequest(final Date start, final Date end) {
        this.start = new Date(start.getTime());
        this.end = new Date(end.getTime());
    }

    public Date getEnd() {
        return new Date(end.getTime());
    }

    public Date getStart() {
        return new Date(start.getTime());
    }

    public void setEnd(final Date end) {
        this.end = new Date(end.getTime());
    }

    public void setStart(final Date start) {
        this.start = new Date(start.getTime());
    }
}
