package de.welvenor.enactment.system;

/**
 * Unchecked wrapper for failures in URI building, SSL setup and system lookup, so callers need not
 * declare it.
 */
public class EnactmentException extends RuntimeException {
	/**
	 * generated serial version uid
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * basic constructor
	 *
	 * @param message
	 *            error message
	 */
	public EnactmentException(final String message) {
		super(message);
	}

	/**
	 * basic constructor
	 *
	 * @param message
	 *            error message
	 * @param cause
	 *            cause
	 */
	public EnactmentException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
