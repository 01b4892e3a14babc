/*
 * Carries an activation request as an XML root element named activation, with four attributes:
 * activator id, element id, username and title. Static helpers convert instances to and from XML
 * through one shared JAXB context. Reading goes through a StAX reader with DTD and external entity
 * support switched off, and writing always produces UTF-8, optionally indented. The public fields
 * are the JAXB-mapped state and also back the getters and setters.
 */
package de.welvenor.enactment.message.activation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "activation")
public class RestActivationRequest {

	/**
	 * Built once at class load and shared by every call, since a JAXB context is thread-safe.
	 * Marshallers and unmarshallers are created per call instead, and a creation failure here
	 * aborts class initialization.
	 */
	private static final JAXBContext CONTEXT;
	static {
		try {
			CONTEXT = JAXBContext.newInstance(RestActivationRequest.class);
		} catch (final JAXBException e) {
			throw new RuntimeException("can not create JAXBContext", e);
		}
	}

	public static String convertToXmlString(final RestActivationRequest request, final boolean format) throws JAXBException {
		// Buffers the XML in memory and decodes it as UTF-8, matching the encoding write sets, so
		// non-ASCII usernames or titles survive the round trip.
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		write(request, output, format);
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	public static RestActivationRequest read(
			final InputStream input) throws JAXBException {
		final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
		// The context only knows the activation root, so a document with any other root fails
		// inside unmarshal before the cast runs.
		return (RestActivationRequest) unmarshaller.unmarshal(createSecureReader(input));
	}

	// reader without DTD and external entity support
	private static XMLStreamReader createSecureReader(final InputStream input) throws JAXBException {
		final XMLInputFactory factory = XMLInputFactory.newFactory();
		// With both switched off, entity declarations in the input are not expanded and no outside
		// resources are fetched while parsing.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			return factory.createXMLStreamReader(input);
		} catch (final XMLStreamException e) {
			// Rethrowing as JAXBException gives callers one exception type for every read failure.
			throw new JAXBException(e);
		}
	}

	public static void write(
			final RestActivationRequest request,
			final OutputStream output,
			final boolean format) throws JAXBException {
		final Marshaller marshaller = CONTEXT.createMarshaller();
		marshaller.setProperty(
				Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
		// True adds line breaks and indentation; false writes compact XML.
		marshaller.setProperty(
				Marshaller.JAXB_FORMATTED_OUTPUT, format);
		marshaller.marshal(request, output);
	}

    /**
     * the id of the object responsible for the activation.
     */
    @XmlAttribute(name = "activatorId")
    public UUID activatorId;

    /**
     * the id of the element which should be activated.
     */
    @XmlAttribute(name = "elementId")
    public UUID elementId;

    /**
     * the name of the user.
     */
    @XmlAttribute(name = "username")
    public String username;

    /**
     * the name of the activated element.
     */
    @XmlAttribute(name = "title")
    public String title;

    /**
     * JAXB needs this no-argument constructor when unmarshalling; all four fields stay null.
     */
    public RestActivationRequest() {
        // nothing to do
    }

    public RestActivationRequest(
            final UUID activatorId, final UUID elementId, final String username, final String title) {
        this.activatorId = activatorId;
        this.elementId = elementId;
        this.username = username;
        this.title = title;
    }

    /**
     * @return the activatorId
     */
    public UUID getActivatorId() {
        return this.activatorId;
    }

    /**
     * @param pActivatorId
     *            the activatorId to set
     */
    public void setActivatorId(final UUID pActivatorId) {
        this.activatorId = pActivatorId;
    }

    /**
     * @return the elementId
     */
    public UUID getElementId() {
        return this.elementId;
    }

    /**
     * @param pElementId
     *            the elementId to set
     */
    public void setElementId(final UUID pElementId) {
        this.elementId = pElementId;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @param pUsername
     *            the username to set
     */
    public void setUsername(final String pUsername) {
        this.username = pUsername;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @param pTitle
     *            the title to set
     */
    public void setTitle(final String pTitle) {
        this.title = pTitle;
    }
}
