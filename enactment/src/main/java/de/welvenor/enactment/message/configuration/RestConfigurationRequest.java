/*
 * Holds one key/value pair, carried as attributes of a "configuration" root element, and converts
 * it to and from XML. One JAXB context is built when the class loads and is shared by all three
 * static methods. write marshals to a stream as UTF-8, indented if requested. convertToXmlString
 * writes into a byte buffer and decodes it with the same charset. read parses through a StAX
 * reader with DTD support and external entities switched off.
 */
package de.welvenor.enactment.message.configuration;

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
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "configuration")
public class RestConfigurationRequest {

  private static final JAXBContext CONTEXT;

  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestConfigurationRequest.class);
    } catch (JAXBException e) {
      // If the context cannot be built, class initialisation fails and every later use of this
      // class throws an error.
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  public static String convertToXmlString(final RestConfigurationRequest request, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(request, output, format);

    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static RestConfigurationRequest read(final InputStream input) throws JAXBException {
    // A fresh unmarshaller is made on each call because JAXB unmarshallers are not thread-safe,
    // while the shared context is.
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    // The root element must be configuration, since the context knows only this class.
    // parse without DTDs and external entities
    final XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      return (RestConfigurationRequest) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
    } catch (final XMLStreamException e) {
      // Stream-reader failures are wrapped, so callers only have to handle JAXBException.
      throw new JAXBException(e);
    }
  }

  public static void write(final RestConfigurationRequest request, final OutputStream output, final boolean format) throws JAXBException {
    // A new marshaller is made on each call for the same reason; only the context is shared
    // between calls.
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(request, output);
  }

  /**
   * JAXB leaves a null key or value out as an attribute, and a missing attribute reads back as
   * null.
   */
  @XmlAttribute(name = "key")
  private String key;

  @XmlAttribute(name = "value")
  private String value;

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public void setValue(final String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return "RestConfigurationRequest [key=" + key + ", value=" + value + "]";
  }

}
