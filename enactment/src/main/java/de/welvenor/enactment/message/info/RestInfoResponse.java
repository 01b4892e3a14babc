/*
 * Carries build details for an "info" XML response: a build date, a plugin version and, after
 * initJavaProperties has run, a sorted set of the JVM's system properties with escaped values. A
 * JAXB context for this class is built in a static block and shared by read, write and
 * convertToXmlString. The write methods marshal as UTF-8, indented if requested. Until the setters
 * are called, the date is the epoch and the version is "UNKNOWN".
 */
package de.welvenor.enactment.message.info;

import de.welvenor.enactment.message.AbstractRestResponse;
import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.adapter.DateTimeAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.CheckForNull;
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
   * This final field is assigned only in the static block below; the static methods that read it
   * run only after class initialisation has finished.
   */
  private static final JAXBContext CONTEXT;

  public static String convertToXmlString(final RestInfoResponse response, final boolean format) throws JAXBException {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    write(response, output, format);

    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Null becomes an empty string; backslashes, quotes and control characters are replaced with
   * backslash escapes, so a newline becomes the two characters \n.
   */
  private static String escape(@CheckForNull final String value) {
    if (value == null) {
      return "";
    }
    // The backslash entry must come first; otherwise the backslashes added by later entries would
    // be doubled again, so a quote would end up as \\\" instead of \".
    final String[][] lookups = new String[][] {
        new String[] { "\\", "\\\\" }, //$NON-NLS-1$ //$NON-NLS-2$
        new String[] { "\"", "\\\"" }, //$NON-NLS-1$ //$NON-NLS-2$
        new String[] { "\b", "\\b" }, //$NON-NLS-1$ //$NON-NLS-2$
        new String[] { "\n", "\\n" }, //$NON-NLS-1$ //$NON-NLS-2$
        new String[] { "\t", "\\t" }, //$NON-NLS-1$ //$NON-NLS-2$
        new String[] { "\f", "\\f" }, //$NON-NLS-1$ //$NON-NLS-2$
        new String[] { "\r", "\\r" } //$NON-NLS-1$ //$NON-NLS-2$
    };

    String result = value;
    for (final String[] lookup : lookups) {
      // Each pass rewrites the whole string; for example, a"b followed by a newline ends as
      // a\"b\n.
      result = result.replace(lookup[0], lookup[1]);
    }

    return result;
  }

  public static RestInfoResponse read(final InputStream input) throws JAXBException {
    final Unmarshaller unmarshaller = CONTEXT.createUnmarshaller();
    return (RestInfoResponse) unmarshaller.unmarshal(input);
  }

  public static void write(final RestInfoResponse response, final OutputStream output, final boolean format) throws JAXBException {
    final Marshaller marshaller = CONTEXT.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, format);
    marshaller.marshal(response, output);
  }

  static {
    try {
      CONTEXT = JAXBContext.newInstance(RestInfoResponse.class);
    } catch (JAXBException e) {
      // Throwing here makes class initialisation fail, so any later use of the class fails with an
      // error.
      throw new RuntimeException("can not create JAXBContext", e);
    }
  }

  @XmlElement(name = "buildDate", required = true)
  @XmlJavaTypeAdapter(DateTimeAdapter.class)
  private Date buildDate = new Date(0);

  @XmlElement(name = "pluginVersion", required = true)
  private String pluginVersion = "UNKNOWN"; //$NON-NLS-1$

  @XmlElementWrapper(name = "java-properties")
  @XmlElement(name = "java-property")
  private Set<JavaProperty> properties;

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
    // Returns a copy, so callers cannot change the stored date through the returned object.
    return new Date(buildDate.getTime());
  }

  @CheckForNull
  public Set<JavaProperty> getJavaProperties() {
    return properties;
  }

  public String getPluginVersion() {
    return pluginVersion;
  }

  public void initJavaProperties() {
    // Replaces any earlier set; the TreeSet keeps entries in natural order and drops any entry
    // that compares equal to one already present.
    properties = new TreeSet<>();
    final Properties systemProperties = System.getProperties();
    // propertyNames also yields keys that exist only in the defaults of the system Properties, and
    // getProperty resolves those keys too.
    final Enumeration<String> names = (Enumeration<String>) systemProperties.propertyNames();
    while (names.hasMoreElements()) {
      final String key = names.nextElement();
      final String value = escape(systemProperties.getProperty(key));
      properties.add(new JavaProperty(key, value));
    }
  }

  public void setBuildDate(final Date buildDate) {
    // Stores a copy, so later changes to the caller's Date do not affect this response; a null
    // argument throws NullPointerException.
    this.buildDate = new Date(buildDate.getTime());
  }

  public void setPluginVersion(final String pluginVersion) {
    this.pluginVersion = pluginVersion;
  }
}
