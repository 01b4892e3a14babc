/*
 * Maps the "scripting-schedule" response, which adds no fields to those of AbstractRestResponse.
 * Every conversion goes through one JAXBContext that is built when the class loads. write marshals
 * to a stream as UTF-8, indented when format is true. convertToXmlString uses write and decodes
 * the bytes as UTF-8, and read unmarshals a stream with the default reader settings.
 */
package de.welvenor.enactment.message.scripting;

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
@XmlRootElement(name = "scripting-schedule")
public class RestSchedulingResponse extends AbstractRestResponse {

  /**
   * JAXBContext is thread-safe and costly to build, so one is shared. Marshallers and
   * unmarshallers are not thread-safe, so each call creates its own.
   */
  private static final JAXBContext CONTEXT;

  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestSchedulingResponse.class);
    } catch (final JAXBException e) {
      // Because this runs in the static initializer, a failure here makes loading the class fail,
      // and every later use of the class fails too.
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  public static String convertToXmlString(final RestSchedulingResponse response, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(response, output, format);
    // Decodes as UTF-8 to match the encoding that write sets.
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static RestSchedulingResponse read(final InputStream input) throws JAXBException {
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    // The cast throws ClassCastException if the root element unmarshals to some other type.
    return (RestSchedulingResponse) unmarshaller.unmarshal(input);
  }

  public static void write(final RestSchedulingResponse response, final OutputStream output, final boolean format) throws JAXBException {
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(response, output);
  }

  /**
   * JAXB needs this constructor to create instances before it fills the fields.
   */
  public RestSchedulingResponse() {
    // default constructor for JAXB
  }

  public RestSchedulingResponse(final Status status) {
    super(status);
  }

  public RestSchedulingResponse(final Status status, final String message) {
    super(status, message);
  }

}
