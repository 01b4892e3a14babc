package de.welvenor.enactment.converter.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands a stream on to a reader that closes it, while the wrapped stream stays open.
 */
public class NonCloseableInputStream extends FilterInputStream {

	public NonCloseableInputStream(InputStream input) {
		super(input);
	}

	@Override
	public void close() {
		// the wrapped stream stays open
	}
}
