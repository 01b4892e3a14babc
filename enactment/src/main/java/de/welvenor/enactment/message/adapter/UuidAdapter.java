/*
 * Writes UUIDs as "urn:uuid:" followed by their standard text form, and reads them back with or
 * without that prefix; null passes through unchanged.
 */
package de.welvenor.enactment.message.adapter;

import java.util.UUID;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB Adapter for UUID objects.
 */
public class UuidAdapter extends XmlAdapter<String, UUID> {

  /** Prefix for string representation of UUID */
  public static final String PREFIX = "urn:uuid:"; //$NON-NLS-1$

  /**
   * {@inheritDoc}
   */
  @Override
  public String marshal(final UUID uuid) {
    if (uuid == null) {
      return null;
    }
    return PREFIX + uuid;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UUID unmarshal(final String uuid) {
    if (uuid == null) {
      return null;
    }

    final String plain;
    // The prefix is optional on input, so "urn:uuid:" plus a UUID and the bare UUID parse to the
    // same value; any other text makes UUID.fromString throw IllegalArgumentException.
    if (uuid.startsWith(PREFIX)) {
      plain = uuid.substring(PREFIX.length());
    } else {
      plain = uuid;
    }
    return UUID.fromString(plain);
  }
}
