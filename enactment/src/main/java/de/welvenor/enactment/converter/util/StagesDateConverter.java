/*
 * Converts between Date values and strings in one fixed US-English pattern: abbreviated month,
 * day, year, and 12-hour time with seconds and an AM/PM marker. A null input gives null in both
 * directions.
 */
package de.welvenor.enactment.converter.util;

import de.welvenor.enactment.converter.ConversionException;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.time.FastDateFormat;

public class StagesDateConverter {

  /**
   * FastDateFormat instances are thread-safe, so this one shared static formatter serves every
   * caller.
   */
  private static final FastDateFormat FORMATTER = FastDateFormat.getInstance("MMM d, y h:mm:ss a", Locale.US);

  @CheckForNull
  public Date convertFromStages(@CheckForNull final String date) {
    if (date == null) {
      return null;
    }
    try {
      return FORMATTER.parse(date);
    } catch (final ParseException e) {
      throw new ConversionException("could not parse creation date", e);
    }
  }

  @CheckForNull
  public String convertToStages(@CheckForNull final Date date) {
    if (date == null) {
      return null;
    }
    return FORMATTER.format(date);
  }

}
