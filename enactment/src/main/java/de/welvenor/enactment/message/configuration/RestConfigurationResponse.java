/*
 * Serialises a response rooted at a "response" element, using one JAXB context created when the
 * class loads. The class adds no fields of its own, and its constructors only pass the status and
 * message up to the superclass. write marshals to a stream as UTF-8, indented if requested.
 * convertToXmlString collects that output as a string, and read unmarshals a stream directly into
 * this type.
 */
package de.welvenor.enactment.message.configuration;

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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "response")
public class RestConfigurationResponse extends AbstractRestResponse {

  private static final JAXBContext CONTEXT;

  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestConfigurationResponse.class);
    } catch (JAXBException e) {
      // A failure here aborts class initialisation, and the class cannot be used afterwards.
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  public static String convertToXmlString(final RestConfigurationResponse response, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(response, output, format);

    // Decodes with UTF-8 to match the encoding the marshaller was told to write.
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static RestConfigurationResponse read(final InputStream input) throws JAXBException {
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    return (RestConfigurationResponse) unmarshaller.unmarshal(input);
  }

  public static void write(final RestConfigurationResponse response, final OutputStream output, final boolean format) throws JAXBException {
    // A new marshaller is made on each call so concurrent callers never share one; the context
    // itself is shared.
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(response, output);
  }

  public RestConfigurationResponse() {
    super();
  }

  public RestConfigurationResponse(final Status status) {
    super(status);
  }

  public RestConfigurationResponse(final Status status, final String message) {
    super(status, message);
  }
}
