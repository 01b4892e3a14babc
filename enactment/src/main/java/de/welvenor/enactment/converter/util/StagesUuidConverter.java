package de.welvenor.enactment.converter.util;

import de.welvenor.enactment.converter.ConversionException;

import java.util.UUID;

import javax.annotation.CheckForNull;

/**
 * Converts the identities of an export into UUIDs; it holds no state, so one instance can be
 * shared.
 */
public class StagesUuidConverter {

	@CheckForNull
	public UUID convertFromStages(@CheckForNull String identity) {
		if (identity == null) return null;
		try {
			return UUID.fromString(identity);
		} catch (IllegalArgumentException e) {
			throw new ConversionException("could not parse identity " + identity, e);
		}
	}
}
