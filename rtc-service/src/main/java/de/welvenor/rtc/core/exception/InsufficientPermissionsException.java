package de.welvenor.rtc.core.exception;

/**
 * Thrown when the user may not change the project area.
 */
public class InsufficientPermissionsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InsufficientPermissionsException(String message) {
		super(message);
	}
}
