/*
 * Holds a single status for a scheduling reply and converts it to and from XML with JAXB, under
 * the scripting-schedule root with status as a required attribute. One JAXBContext built at class
 * load serves every call. read and write each create their own unmarshaller or marshaller from it,
 * and convertToXmlString runs write into an in-memory buffer and decodes the bytes.
 */
package de.welvenor.processor.common.scripting;

import de.welvenor.processor.common.Constants;
import de.welvenor.processor.common.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "scripting-schedule")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestSchedulingResponse {
	private final static JAXBContext CONTEXT;

	static {
		// If creating the context fails, the RuntimeException escapes the static initialiser, so
		// the class fails to load and every later use of it errors.
		try {
			CONTEXT = JAXBContext.newInstance(RestSchedulingResponse.class);
		} catch (final JAXBException e) {
			throw new RuntimeException("can not create JAXBContext", e);
		}
	}

	public static String convertToXmlString(final RestSchedulingResponse report, final boolean format)
			throws JAXBException {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		write(report, outStream, format);
		// Decoding must use the same charset the marshaller wrote, which write fixes to UTF-8.
		return new String(outStream.toByteArray(), Constants.Charset.UTF_8);
	}

	public static RestSchedulingResponse read(final InputStream inputStream) throws JAXBException {
		final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();

		return (RestSchedulingResponse) unmarshaller.unmarshal(inputStream);
	}

	public static void write(final RestSchedulingResponse scriptingReport, final OutputStream outputStream,
			final boolean format) throws JAXBException {
		// The context is shared across calls, but a JAXB marshaller is not thread-safe, so each
		// call builds a fresh one.
		final Marshaller marshaller = CONTEXT.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
		marshaller.marshal(scriptingReport, outputStream);
	}

	@XmlAttribute(name = "status", required = true)
	private Status status = Status.OK;

	public RestSchedulingResponse() {
		this(Status.OK);
	}

	public RestSchedulingResponse(final Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return this.status;
	}

	public boolean isSuccess() {
		// Only an exact OK counts as success; any other status, or a null set through setStatus,
		// gives false.
		return this.status == Status.OK;
	}

	public void setStatus(final Status status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "RestSchedulingResponse [status=" + this.status + "]";
	}
}
