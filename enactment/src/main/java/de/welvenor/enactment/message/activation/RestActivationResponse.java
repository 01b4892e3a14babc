/*
 * Activation response as an XML root element named response. It adds an activation status
 * attribute, an optional summary element and a wrapped list of partial results to the inherited
 * status and message attributes. Like the request, it reads through a StAX reader without DTD or
 * external entity support and writes UTF-8 through one shared JAXB context built at class load.
 */
package de.welvenor.enactment.message.activation;

import de.welvenor.enactment.message.AbstractRestResponse;
import de.welvenor.enactment.message.Status;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "response")
public class RestActivationResponse extends AbstractRestResponse {

	/**
	 * Only this class is passed in, but JAXB also maps the inherited base class and the
	 * ActivationResultDetail and ActivationStatus types its fields reference.
	 */
	private static final JAXBContext CONTEXT;
	static {
		try {
			CONTEXT = JAXBContext.newInstance(RestActivationResponse.class);
		} catch (final JAXBException e) {
			throw new RuntimeException("can not create JAXBContext", e);
		}
	}

	public static RestActivationResponse read(
			final InputStream input) throws JAXBException {
		final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
		return (RestActivationResponse) unmarshaller.unmarshal(createSecureReader(input));
	}

	// reader without DTD and external entity support
	private static XMLStreamReader createSecureReader(final InputStream input) throws JAXBException {
		final XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			return factory.createXMLStreamReader(input);
		} catch (final XMLStreamException e) {
			throw new JAXBException(e);
		}
	}

	public static void write(
			final RestActivationResponse response,
			final OutputStream output,
			final boolean format) throws JAXBException {
		final Marshaller marshaller = CONTEXT.createMarshaller();
		marshaller.setProperty(
				Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
		marshaller.setProperty(
				Marshaller.JAXB_FORMATTED_OUTPUT, format);
		marshaller.marshal(response, output);
	}

	/**
	 * Kept apart from the inherited status, so a response can be OK overall while this reports
	 * WARNINGS or FAILURE; it is null unless set.
	 */
	@XmlAttribute(name = "activationStatus")
	private ActivationStatus activationStatus;

	@XmlElement(name = "summary")
	@CheckForNull
	private ActivationResultDetail summary;

	/**
	 * Written as a partialResults element wrapping one partialResult element per entry. The list
	 * starts empty, so a fresh response writes an empty wrapper.
	 */
	@XmlElementWrapper(name = "partialResults")
	@XmlElement(name = "partialResult")
	private List<ActivationResultDetail> partialResults = new ArrayList<>();

	public RestActivationResponse() {
	    // nothing to do
	}

	public RestActivationResponse(final Status status) {
		super(status);
	}

	public RestActivationResponse(
			final Status status, final String message) {
		super(status, message);
	}

	public ActivationStatus getActivationStatus() {
		return activationStatus;
	}

	public void setActivationStatus(final ActivationStatus activationStatus) {
		this.activationStatus = activationStatus;
	}

	@CheckForNull
	public ActivationResultDetail getSummary() {
		return summary;
	}

	public void setSummary(@CheckForNull final ActivationResultDetail summary) {
		this.summary = summary;
	}

	/**
	 * Returns the live list, so callers add entries to it directly. setPartialResults replaces it,
	 * and passing null makes this getter return null.
	 */
	public List<ActivationResultDetail> getPartialResults() {
		return partialResults;
	}

	public void setPartialResults(final List<ActivationResultDetail> partialResults) {
		this.partialResults = partialResults;
	}
}
