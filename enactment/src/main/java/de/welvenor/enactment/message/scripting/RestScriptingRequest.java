/*
 * Maps a "scripting" request with a Base64-encoded configuration element, logging and timeout
 * attributes, and a "scripts" wrapper that holds "script" elements. read turns off DTDs and
 * external entities on the StAX reader and turns stream errors into JAXBException. write and
 * convertToXmlString produce UTF-8. getScripts gives callers a copy typed as the Script interface,
 * while setScripts takes RestScript objects.
 */
package de.welvenor.enactment.message.scripting;

import de.welvenor.enactment.message.adapter.Base64Adapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "scripting")
public class RestScriptingRequest {

  private static final JAXBContext CONTEXT;

  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestScriptingRequest.class);
    } catch (final JAXBException e) {
      // A failure here makes loading the class fail, so every later use of it fails.
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  public static String convertToXmlString(final RestScriptingRequest request, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(request, output, format);
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static RestScriptingRequest read(final InputStream input) throws JAXBException {
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    // parse without DTDs and external entities
    final XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      return (RestScriptingRequest) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
    } catch (final XMLStreamException e) {
      // The XMLStreamException is kept as the cause, so callers only handle JAXBException.
      throw new JAXBException(e);
    }
  }

  public static void write(final RestScriptingRequest request, final OutputStream output, final boolean format) throws JAXBException {
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(request, output);
  }

  /**
   * Null when the element is absent.
   */
  @XmlJavaTypeAdapter(Base64Adapter.class)
  @XmlElement(name = "configuration")
  private String configuration ;

  /**
   * Written and read as the enum constant name, REPORT or SYSTEM, and stays REPORT when the
   * attribute is absent.
   */
  @XmlAttribute(name = "logging")
  private Logging logging = Logging.REPORT;

  /**
   * May be null when nothing set it, and getScripts handles that case.
   */
  @XmlElement(name = "script")
  @XmlElementWrapper(name = "scripts")
  private List<RestScript> scripts ;

  /**
   * Read together with timeoutUnit: the defaults mean 60 seconds, and timeout="5"
   * timeoutUnit="MINUTES" gives TimeUnit.MINUTES.toMillis(5) = 300000 ms.
   */
  @XmlAttribute(name = "timeout")
  private long timeout = 60;

  /**
   * The attribute holds the TimeUnit constant name, such as SECONDS or MINUTES.
   */
  @XmlAttribute(name = "timeoutUnit")
  private TimeUnit timeoutTimeUnit = TimeUnit.SECONDS;

  public String getConfiguration() {
    return configuration;
  }
  
  public Logging getLogging() {
    return logging;
  }

  /**
   * A null list gives an immutable empty list. Otherwise a new ArrayList is returned, which
   * compiles only because RestScript is a subtype of Script, and changing it leaves the request
   * unchanged.
   */
  public List<Script> getScripts() {
    if (scripts == null) {
      return Collections.emptyList();
    }
    return new ArrayList<Script>(this.scripts);
  }

  public long getTimeout() {
    return timeout;
  }

  public TimeUnit getTimeoutTimeUnit() {
    return timeoutTimeUnit;
  }

   public void setConfiguration(final String configuration) {
         this.configuration = configuration;
   }

  public void setLogging(final Logging logging) {
    this.logging = logging;
  }

  public void setScripts(final List<RestScript> scripts) {
    // Keeps the caller's list itself, so later changes to that list show up in the request.
    this.scripts=scripts;
  }
  
  public void setTimeout(final long timeout) {
    this.timeout=timeout;
  }

  public void setTimeoutTimeUnit(final TimeUnit timeoutTimeUnit) {
    this.timeoutTimeUnit=timeoutTimeUnit;
  }

  @Override
  public String toString() {
    // Leaves out configuration and scripts, which can be large.
    return "RestScriptingRequest [logging=" + logging + ", timeout=" + timeout + ", timeoutTimeUnit=" + timeoutTimeUnit + "]";
  }

}
