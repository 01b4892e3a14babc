/*
 * Root of the workflow XML document: it holds a set of processes plus major and minor version
 * attributes, and converts to and from XML through one shared JAXB context. read parses a stream
 * into a Workflow, write marshals one to a stream as UTF-8, and convertToXmlString runs write into
 * an in-memory buffer and decodes the bytes as UTF-8.
 */
package de.welvenor.enactment.workflow.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Set;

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
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor")
@XmlRootElement(name = "workflow", namespace = "http://stages.methdopark.de/xsd/processor")
@XmlAccessorType(XmlAccessType.FIELD)
public class Workflow implements Serializable {

  /**
   * Built once per class load and shared by every call. JAXB contexts may be shared across
   * threads, but marshallers and unmarshallers may not, so each method creates its own.
   */
  private static final JAXBContext CONTEXT;

  static {
    try {
      CONTEXT = JAXBContext.newInstance(Workflow.class);
    } catch (JAXBException e) {
      // A failure here surfaces as an ExceptionInInitializerError on first use of the class, and
      // the class stays unusable afterwards.
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  public static String convertToXmlString(final Workflow workflow, final boolean format)
      throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Workflow.write(workflow, output, format);
    // Decoding uses UTF-8 because write sets that encoding on the marshaller, so the bytes and the
    // decoder agree.
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  public static Workflow read(final InputStream input) throws JAXBException {
    // Reading goes through a configured StAX reader rather than the stream directly, so the reader
    // settings below take effect.
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    // DTDs and external entities are not resolved while reading
    final XMLInputFactory factory = XMLInputFactory.newFactory();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try {
      return (Workflow) unmarshaller.unmarshal(factory.createXMLStreamReader(input));
    } catch (XMLStreamException e) {
      // Stream errors are wrapped so callers handle a single exception type, JAXBException, for
      // both parse and binding failures.
      throw new JAXBException(e);
    }
  }

  public static void write(final Workflow workflow, final OutputStream output, final boolean format)
      throws JAXBException {
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    // When format is true the output is indented across lines; when false it is written without
    // extra whitespace.
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(workflow, output);
  }

  private static final long serialVersionUID = 1L;

  /**
   * Written as a processes wrapper element with one process child per entry; if the wrapper is
   * absent when reading, the field stays null.
   */
  @XmlElementWrapper(name = "processes")
  @XmlElement(name = "process")
  private Set<WorkflowProcess> processes;

  /**
   * Constants for the current format version; nothing in this class assigns them automatically, so
   * callers pass them to the two-argument constructor.
   */
  public static final int VERSION = 4;
  public static final int MINOR_VERSION = 1;

  @XmlAttribute(name = "version", required = true)
  private int version;

  @XmlAttribute(name = "minorVersion", required = true)
  private int minorVersion;

  /**
   * Used by JAXB when reading; version and minorVersion stay 0 until the attributes are
   * unmarshalled.
   */
  public Workflow() {}

  public Workflow(final int version, final int minorVersion) {
    this.version = version;
    this.minorVersion = minorVersion;
  }

  /**
   * Returns the stored set itself, so changes made by the caller show up in this workflow.
   */
  public Set<WorkflowProcess> getProcesses() {
    return this.processes;
  }

  public int getVersion() {
    return this.version;
  }

  public void setProcesses(final Set<WorkflowProcess> processes) {
    this.processes = processes;
  }

  public int getMinorVersion() {
    return this.minorVersion;
  }
}
