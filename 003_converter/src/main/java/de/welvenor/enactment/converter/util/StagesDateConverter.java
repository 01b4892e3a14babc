/*
 * Converts between Date values and date-time text in medium style for the US locale, passing null
 * through unchanged in both directions.
 */
package de.welvenor.enactment.converter.util;

import de.welvenor.enactment.converter.ConversionException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.time.FastDateFormat;

public class StagesDateConverter {

    /**
     * FastDateFormat is thread-safe, so one static instance can serve every converter and thread.
     */
    private static final FastDateFormat FORMATTER = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);

    @CheckForNull
    public Date convertFromStages(@CheckForNull String date) {
        if (date == null) {
            return null;
        }
        try {
            return FORMATTER.parse(date);
        } catch (ParseException e) {
            // Unparseable text is wrapped in the unchecked ConversionException, with a fixed
            // message about the creation date.
            throw new ConversionException("could not parse creation date", e);
        }
    }

    @CheckForNull
    public String convertToStages(@CheckForNull Date date) {
        if (date == null) {
            return null;
        }
        return FORMATTER.format(date);
    }

}
