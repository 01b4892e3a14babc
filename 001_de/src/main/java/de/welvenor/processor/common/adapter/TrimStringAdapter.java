/*
 * Trims strings in both directions of XML binding: blank strings are written as null, and a
 * missing value is read as "".
 */
package de.welvenor.processor.common.adapter;

import javax.annotation.CheckForNull;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * XmlAdapter to trim incoming and outgoing xml strings.
 */
public class TrimStringAdapter extends XmlAdapter<String, String> {

    @Override
    public String marshal(@CheckForNull final String javaString) {
        if (javaString == null) {
            return null;
        }

        final String trimmed = javaString.trim();
        // A string that is empty after trimming is treated like no value.
        if (trimmed.isEmpty()) {
            return null;
        }

        return trimmed;
    }

    @Override
    public String unmarshal(@CheckForNull final String xmlString) {
        if (xmlString == null) {
            // Reading a missing value yields "", so fields bound through this adapter never
            // receive null from it.
            return "";
        }

        return xmlString.trim();
    }

}
