/*
 * Exposes a script's code and name through two read-only accessors.
 */
package de.welvenor.processor.common.scripting;

public interface Script {
	String getCode();

	String getName();
}
