/*
 * Root of a workflow document: it holds a set of processes and a schema version, and converts
 * itself to and from XML through one JAXB context built when the class loads. write marshals to a
 * stream in UTF-8, indented when asked. convertToXmlString writes into an in-memory buffer and
 * decodes those bytes with the UTF_8 constant. read unmarshals a stream and casts the root to
 * Workflow.
 */
package de.welvenor.enactment.workflow.model;

import de.welvenor.processor.common.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Set;

import javax.annotation.Nonnull;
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

@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor")
@XmlRootElement(name = "workflow", namespace = "http://stages.methdopark.de/xsd/processor")
@XmlAccessorType(XmlAccessType.FIELD)
public class Workflow implements Serializable {

	/**
	 * One context serves all calls. A JAXBContext may be shared across threads, but its
	 * marshallers and unmarshallers may not, so each call creates its own.
	 */
	private static final JAXBContext CONTEXT;

	private static final long serialVersionUID = 1L;

	@Nonnull
	public static String convertToXmlString(@Nonnull Workflow workflow, boolean format) throws JAXBException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		write(workflow, output, format);
		return new String(output.toByteArray(), Constants.Charset.UTF_8);
	}

	@Nonnull
	public static Workflow read(@Nonnull InputStream input) throws JAXBException {
		Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
		// WorkflowProcess is also a root element, so a document whose root is a process unmarshals
		// fine here, but this cast then throws ClassCastException.
		return (Workflow) unmarshaller.unmarshal(input);
	}

	public static void write(@Nonnull Workflow workflow, @Nonnull OutputStream output, boolean format) throws JAXBException {
		Marshaller marshaller = CONTEXT.createMarshaller();
		// The encoding is set explicitly so the bytes written match the UTF-8 decoding in
		// convertToXmlString.
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
		marshaller.marshal(workflow, output);
	}

	/** Holds the processes the workflow contains. */
	@XmlElementWrapper(name = "processes")
	@XmlElement(name = "process")
	private Set<WorkflowProcess> processes;

	/** Holds the workflow xml-schema version. */
	@XmlAttribute(name = "version", required = true)
	private int version = 2;

	static {
		try {
			CONTEXT = JAXBContext.newInstance(Workflow.class);
		} catch (JAXBException e) {
			// If this throws, class initialization fails and every later use of Workflow throws an
			// error.
			throw new RuntimeException("can not create JAXBContext", e);
		}
	}

	public Set<WorkflowProcess> getProcesses() {
		return this.processes;
	}

	public int getVersion() {
		return this.version;
	}

	public void setProcesses(Set<WorkflowProcess> processes) {
		this.processes = processes;
	}

	/**
	 * This setter is package-private, so code outside this package cannot replace the version
	 * given by the field's initializer.
	 */
	void setVersion(int version) {
		this.version = version;
	}
}
