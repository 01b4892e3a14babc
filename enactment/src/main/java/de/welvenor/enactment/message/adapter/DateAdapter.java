package de.welvenor.enactment.message.adapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts between Date and a day-only string such as "2014-03-05"; any time of day is dropped on
 * write.
 */
public class DateAdapter extends XmlAdapter<String, Date> {

  private static final String PATTERN = "yyyy-MM-dd"; //$NON-NLS-1$

  private final String pattern;

  public DateAdapter() {
    this(PATTERN);
  }

  /** for an adapter of another SimpleDateFormat pattern */
  protected DateAdapter(final String pattern) {
    this.pattern = pattern;
  }

  @Override
  public String marshal(final Date timestamp) throws Exception {
    if (timestamp == null) {
      return null;
    }
    // A new SimpleDateFormat is made for each call because the class is not thread-safe.
    final DateFormat format = new SimpleDateFormat(pattern);
    return format.format(timestamp);
  }

  @Override
  public Date unmarshal(final String timestamp) throws Exception {
    if (timestamp == null) {
      return null;
    }
    final DateFormat format = new SimpleDateFormat(pattern);
    // With the day-only pattern, parsing uses the default time zone, so the result is midnight
    // local time on that day.
    return format.parse(timestamp);
  }
}
