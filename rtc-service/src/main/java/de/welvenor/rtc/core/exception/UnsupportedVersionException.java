package de.welvenor.rtc.core.exception;

/**
 * Thrown when the project area's model has a version the service does not support.
 */
public class UnsupportedVersionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedVersionException(String message) {
		super(message);
	}
}
