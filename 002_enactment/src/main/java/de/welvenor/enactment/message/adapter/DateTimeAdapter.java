package de.welvenor.enactment.message.adapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts between Date and an xsd:dateTime string such as "2014-03-05T13:45:10.000+01:00"; the
 * time of day is kept.
 */
public class DateTimeAdapter extends XmlAdapter<String, Date> {

  private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"; //$NON-NLS-1$

  @Override
  public String marshal(final Date timestamp) throws Exception {
    if (timestamp == null) {
      return null;
    }
    // A new SimpleDateFormat is made for each call because the class is not thread-safe.
    final DateFormat format = new SimpleDateFormat(PATTERN);
    return format.format(timestamp);
  }

  @Override
  public Date unmarshal(final String timestamp) throws Exception {
    if (timestamp == null) {
      return null;
    }
    final DateFormat format = new SimpleDateFormat(PATTERN);
    return format.parse(timestamp);
  }
}
