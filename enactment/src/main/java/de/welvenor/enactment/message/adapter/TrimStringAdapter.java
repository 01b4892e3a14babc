/*
 * Trims surrounding whitespace when both writing and reading, and turns null into an empty string
 * in either direction.
 */
package de.welvenor.enactment.message.adapter;

import javax.annotation.CheckForNull;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Trim String values.
 */
public class TrimStringAdapter extends XmlAdapter<String, String> {

  @Override
  public String marshal(@CheckForNull final String javaString) {
    // Because null maps to "", neither marshal nor unmarshal ever returns null.
    if (javaString == null) {
      return "";
    }
    return javaString.trim();
  }

  @Override
  public String unmarshal(@CheckForNull final String xmlString) {
    if (xmlString == null) {
      return "";
    }
    return xmlString.trim();
  }
}
