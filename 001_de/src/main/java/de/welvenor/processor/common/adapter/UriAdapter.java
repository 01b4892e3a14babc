/*
 * Converts between URIs and their string form for XML binding, passing null through in both
 * directions.
 */
package de.welvenor.processor.common.adapter;

import java.net.URI;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class UriAdapter extends XmlAdapter<String, URI> {

    @Override
    public String marshal(final URI uri) throws Exception {
        if (uri == null) {
            return null;
        }

        return uri.toString();
    }

    @Override
    public URI unmarshal(final String uri) throws Exception {
        if (uri == null) {
            return null;
        }

        // URI.create throws IllegalArgumentException when the text is not valid URI syntax.
        return URI.create(uri);
    }

}
