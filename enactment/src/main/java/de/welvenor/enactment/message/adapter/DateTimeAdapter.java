package de.welvenor.enactment.message.adapter;

/**
 * Converts between Date and an xsd:dateTime string such as "2014-03-05T13:45:10.000+01:00"; the
 * time of day is kept.
 */
public class DateTimeAdapter extends DateAdapter {

  public DateTimeAdapter() {
    super("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"); //$NON-NLS-1$
  }
}
