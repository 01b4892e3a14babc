/*
 * Maps URI values to their string form and back for JAXB, and passes null through unchanged.
 */
package de.welvenor.enactment.message.adapter;

import java.net.URI;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB Adapter for URI objects.
 */
public class UriAdapter extends XmlAdapter<String, URI> {

  /**
   * {@inheritDoc}
   */
  @Override
  public String marshal(final URI uri) throws Exception {
    if (uri == null) {
      return null;
    }
    return uri.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URI unmarshal(final String uri) throws Exception {
    if (uri == null) {
      return null;
    }
    // URI.create throws IllegalArgumentException for text that is not valid URI syntax, such as a
    // string containing a space.
    return URI.create(uri);
  }
}
