package de.welvenor.processor.common.workflow;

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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestExportResponse {
	/**
	 * Built once and shared; marshallers and unmarshallers are created per call because they are
	 * not thread-safe.
	 */
	private final static JAXBContext CONTEXT;

	static {
		try {
			CONTEXT = JAXBContext.newInstance(RestExportResponse.class);
		} catch (final JAXBException e) {
			// A failure here aborts class initialization, so every later use of this class fails.
			throw new RuntimeException("can not create JAXBContext", e);
		}
	}

	/**
	 * Converts {@link RestExportResponse} object to its xml representation as string.
	 *
	 * @param entity
	 *            {@link RestExportResponse} object to convert to xml.
	 * @param format
	 *            indicates if the resulting xml should be formated.
	 *
	 * @return xml representation of given {@link RestExportResponse}.
	 * @throws JAXBException
	 */
	public static String convertToXmlString(final RestExportResponse entity, final boolean format) throws JAXBException {
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		write(entity, outStream, format);
		// Must decode with the same charset that write() declares.
		return new String(outStream.toByteArray(), Constants.Charset.UTF_8);
	}

	/**
	 * Reads and creates an {@link RestExportResponse} object from a stream.
	 *
	 * @param inputStream
	 *            {@link InputStream} to read from.
	 *
	 * @return the generated {@link RestExportResponse} from the inputStream.
	 * @throws JAXBException
	 */
	public static RestExportResponse read(final InputStream inputStream) throws JAXBException {
		// A fresh unmarshaller per call keeps concurrent reads apart.
		final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();

		return (RestExportResponse) unmarshaller.unmarshal(inputStream);
	}

	/**
	 * Writes the {@link RestExportResponse} object to a {@link OutputStream} as XML.
	 *
	 * @param entity
	 *            {@link RestExportResponse} object to write.
	 * @param outputStream
	 *            {@link OutputStream} to write too.
	 * @param format
	 *            indicates whether or not the generate xml file gets formatted.
	 * @throws JAXBException
	 */
	public static void write(final RestExportResponse entity, final OutputStream outputStream, final boolean format)
			throws JAXBException {
		final Marshaller marshaller = CONTEXT.createMarshaller();
		// Keep this encoding in step with the charset convertToXmlString decodes with.
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
		marshaller.marshal(entity, outputStream);
	}

	/**
	 * While null, no message element is written.
	 */
	@XmlElement(name = "message")
	private String message = null;

	@XmlAttribute(name = "status", required = true)
	private Status status = Status.OK;

	/**
	 * JAXB needs this constructor to create instances on read; fields absent from the XML keep
	 * their defaults.
	 */
	public RestExportResponse() {
		this(Status.OK);
	}

	/**
	 * Creates an {@link RestExportResponse} object with a custom {@link Status}.
	 *
	 * @param status
	 *            {@link Status} object for the new {@link RestExportResponse}.
	 */
	public RestExportResponse(final Status status) {
		this.status = status;
	}

	/**
	 * Creates an {@link RestExportResponse} object with custom {@link Status} and message.
	 *
	 * @param status
	 *            {@link Status} for the new {@link RestExportResponse}.
	 * @param message
	 *            {@link String} object with message for the {@link RestExportResponse}.
	 */
	public RestExportResponse(final Status status, final String message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * Get message of the response
	 *
	 * @return message or empty string if no message exists
	 */
	public String getMessage() {
		if (this.message == null) {
			return "";
		}
		return this.message;
	}

	/**
	 * Get the status of the response
	 *
	 * @return status of the response
	 */
	public Status getStatus() {
		return this.status;
	}

	/**
	 * Indicates whether the response was successful
	 *
	 * @return true when successful
	 */
	public boolean isSuccess() {
		// Any status other than OK counts as failure.
		return this.status == Status.OK;
	}

	/**
	 * Sets the message of this response
	 *
	 * @param message
	 */
	public void setMessage(final String message) {
		this.message = message;
	}

	/**
	 * Sets the status of this response
	 *
	 * @param status
	 */
	public void setStatus(final Status status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// Prints the raw message, which shows as null when unset, unlike getMessage().
		return "RestExportResponse [status=" + this.status + ", message=" + this.message + "]";
	}
}
