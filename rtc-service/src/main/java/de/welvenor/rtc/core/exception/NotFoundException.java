package de.welvenor.rtc.core.exception;

/**
 * Thrown when the project area named does not exist.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}
}
