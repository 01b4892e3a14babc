/*
 * Converts strings to and from Base64 text of their UTF-8 bytes for JAXB, so "hi" is written as
 * "aGk="; null passes through unchanged in both directions.
 */
package de.welvenor.enactment.message.adapter;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.codec.binary.Base64;

/**
 * Marshal Strings to Base64 encoded String.
 * 
 */
public final class Base64Adapter extends XmlAdapter<String, String> {

  @Override
  public String marshal(final String plainData) {
    if (plainData == null) {
      return null;
    }
    return Base64.encodeBase64String(plainData.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public String unmarshal(final String encodedData) {
    if (encodedData == null) {
      return null;
    }
    final String trimmedData = encodedData.trim();
    
    // Whitespace-only input decodes to null, so an empty string is written as "" but reads back as
    // null.
    if ("".equals(trimmedData)) {
      return null;
    }
    
    return new String(Base64.decodeBase64(trimmedData), StandardCharsets.UTF_8);
  }
}
