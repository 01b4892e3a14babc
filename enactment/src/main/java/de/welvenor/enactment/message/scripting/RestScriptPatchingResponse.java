/*
 * Maps a "response" element that adds a required patchCount element to the fields of
 * AbstractRestResponse. As in the other messages, one JAXBContext built at class load is shared.
 * Each read or write call creates a fresh unmarshaller or marshaller, and writing uses UTF-8,
 * indented when format is true.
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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestScriptPatchingResponse extends AbstractRestResponse {
  private static final JAXBContext CONTEXT;
    
  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestScriptPatchingResponse.class);
    } catch (final JAXBException e) {
      // A failure here makes loading the class fail, so every later use of it fails.
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  public static String convertToXmlString(final RestScriptPatchingResponse response, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(response, output, format);
    // Decodes as UTF-8, the encoding that write sets.
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static RestScriptPatchingResponse read(final InputStream input) throws JAXBException {
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    // Reads the stream with default unmarshaller settings; the cast fails if the root is not this
    // type.
    return (RestScriptPatchingResponse) unmarshaller.unmarshal(input);
  }

  public static void write(final RestScriptPatchingResponse response, final OutputStream output, final boolean format) throws JAXBException {
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(response, output);
  }

  /**
   * An int is always written. No schema is set on the unmarshaller, so a document without
   * patchCount is read as 0 and not rejected.
   */
  @XmlElement(name = "patchCount", required = true)
  private int count =0;

  /**
   * Used by JAXB; the count starts at 0.
   */
  public RestScriptPatchingResponse() {
    // for JAXB
  }
  
  public RestScriptPatchingResponse(final Status status) {
    super(status);
  }

  public RestScriptPatchingResponse(final Status status, final String message) {
    super(status, message);
  }

  public int getCount() {
    return count;
  }
  
  public void setCount(int count) {
      this.count=count;
  }
}
