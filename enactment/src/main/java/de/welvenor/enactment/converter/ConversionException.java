package de.welvenor.enactment.converter;

/**
 * Thrown when a process export can not be converted into a workflow.
 */
public class ConversionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
