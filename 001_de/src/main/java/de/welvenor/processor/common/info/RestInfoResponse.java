/*
 * Info response body holding a build date, a version string and a property list, with static
 * helpers that convert it to and from XML. One JAXBContext for the class is built in the static
 * initializer and shared. Each read or write makes its own Unmarshaller or Marshaller from it.
 * convertToXmlString routes through write into a byte buffer and decodes the bytes as UTF-8, which
 * matches the encoding write sets.
 */
package de.welvenor.processor.common.info;

import de.welvenor.processor.common.AbstractRestResponse;
import de.welvenor.processor.common.Constants;
import de.welvenor.processor.common.Status;
import de.welvenor.processor.common.adapter.DateAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "info")
public class RestInfoResponse extends AbstractRestResponse {

    /**
     * Built once when the class loads. If creation fails, the RuntimeException surfaces as an
     * initialization error on first use of the class.
     */
    private static final JAXBContext CONTEXT;
    static {
        try {
            CONTEXT = JAXBContext.newInstance(RestInfoResponse.class);
        } catch (JAXBException e) {
            throw new RuntimeException("can not create JAXBContext", e);
        }
    }

    public static String convertToXmlString(final RestInfoResponse response, final boolean format) throws JAXBException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        RestInfoResponse.write(response, output, format);
        return new String(output.toByteArray(), Constants.Charset.UTF_8);
    }

    public static RestInfoResponse read(final InputStream input) throws JAXBException {
        final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
        return (RestInfoResponse) unmarshaller.unmarshal(input);
    }

    public static void write(final RestInfoResponse response, final OutputStream output, final boolean format) throws JAXBException {
        // JAXB lets threads share a JAXBContext but not a Marshaller, hence a new marshaller per
        // call.
        final Marshaller marshaller = CONTEXT.createMarshaller();
        marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_ENCODING, Constants.Charset.UTF_8_VALUE);
        // true gives indented output; false writes compact XML.
        marshaller.setProperty(javax.xml.bind.Marshaller.JAXB_FORMATTED_OUTPUT, format);
        marshaller.marshal(response, output);
    }

    @XmlElement(name = "buildDate", required = true)
    @XmlJavaTypeAdapter(DateAdapter.class)
    private Date               buildDate      = new Date(0);

    @XmlElement(name = "pluginVersion", required = true)
    private String             pluginVersion  = "UNKNOWN";

    @XmlElementWrapper(name = "properties")
    @XmlElement(name = "property")
    private List<InfoProperty> properties;

    public RestInfoResponse() {
        super();
    }

    public RestInfoResponse(final Status status) {
        super(status);
    }

    public RestInfoResponse(final Status status, final String message) {
        super(status, message);
    }

    public Date getBuildDate() {
        // Returns a copy so callers cannot change the stored date. setBuildDate also copies, and
        // it needs a non-null argument.
        return new Date(this.buildDate.getTime());
    }

    public String getPluginVersion() {
        return this.pluginVersion;
    }

    public List<InfoProperty> getProperties() {
        return this.properties;
    }

    public void setBuildDate(final Date buildDate) {
        this.buildDate = new Date(buildDate.getTime());
    }

    public void setPluginVersion(final String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void setProperties(final List<InfoProperty> properties) {
        this.properties = properties;
    }

}
