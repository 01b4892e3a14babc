/*
 * Writes UUIDs as strings prefixed with "urn:uuid:" for XML binding and reads them with or without
 * that prefix; null passes through.
 */
package de.welvenor.processor.common.adapter;

import java.util.UUID;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class UuidAdapter extends XmlAdapter<String, UUID> {

    private static final String PREFIX = "urn:uuid:";

    @Override
    public String marshal(final UUID uuid) throws Exception {
        if (uuid == null) {
            return null;
        }

        return UuidAdapter.PREFIX + uuid;
    }

    @Override
    public UUID unmarshal(final String uuid) throws Exception {
        if (uuid == null) {
            return null;
        }

        final String plain;
        // Accepts both "urn:uuid:<uuid>" and a bare UUID. UUID.fromString then throws
        // IllegalArgumentException on malformed text.
        if (uuid.startsWith(UuidAdapter.PREFIX)) {
            plain = uuid.substring(UuidAdapter.PREFIX.length());
        } else {
            plain = uuid;
        }

        return UUID.fromString(plain);
    }

}
