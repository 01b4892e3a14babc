/*
 * Maps a "scripting" element whose scriptName attribute names a script and whose text holds the
 * code, passed through Base64Adapter. read builds a StAX reader with DTDs and external entities
 * turned off and unmarshals from it. Stream errors are wrapped so that callers only handle
 * JAXBException. The root name is the same as in RestScriptingRequest, so which class a document
 * becomes depends only on which read method is called.
 */
package de.welvenor.enactment.message.scripting;

import de.welvenor.enactment.message.adapter.Base64Adapter;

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
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "scripting")
public class RestScriptPatchingRequest {

  /**
   * One context is shared by all calls and each call gets its own marshaller or unmarshaller.
   */
  private static final JAXBContext CONTEXT;

  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestScriptPatchingRequest.class);
    } catch (final JAXBException e) {
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  /**
   * Runs write into memory and decodes the bytes as UTF-8, the encoding write sets.
   */
  public static String convertToXmlString(final RestScriptPatchingRequest request, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(request, output, format);
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static RestScriptPatchingRequest read(final InputStream input) throws JAXBException {
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    // The cast assumes the document root is this class's "scripting" element.
    // parse without DTDs and external entities
    final XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      return (RestScriptPatchingRequest) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
    } catch (final XMLStreamException e) {
      // The XMLStreamException is kept as the cause.
      throw new JAXBException(e);
    }
  }

  public static void write(final RestScriptPatchingRequest request, final OutputStream output, final boolean format) throws JAXBException {
    final Marshaller marshaller = CONTEXT.createMarshaller();
    // The encoding matches the UTF-8 decoding in convertToXmlString.
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(request, output);
  }

  /**
   * Null when the element has no text or the request was built with the no-arg constructor.
   */
  @XmlValue
  @XmlJavaTypeAdapter(value = Base64Adapter.class)
  private String code ;

  @XmlAttribute(name = "scriptName")
  private String scriptName ;

  /**
   * JAXB uses this constructor; both fields stay null until the document or a setter fills them.
   */
  public RestScriptPatchingRequest() {
    this.code = null;
    this.scriptName = null ;
  }

  public RestScriptPatchingRequest(String scriptName, String code) {
      this.code = code;
      this.scriptName = scriptName;
  }

  public String getCode() {
      return code;
  }

  public String getScriptName() {
      return scriptName;
  }

  public void setCode(String code) {
      this.code = code;
  }

  public void setScriptName(String scriptName) {
      this.scriptName = scriptName;
  }

  @Override
  public String toString() {
    // Prints the whole code text, so the output grows with the script.
    return "RestScriptPatchingRequest [scriptName=" + scriptName + ", code=" + code + "]";
  }

}
