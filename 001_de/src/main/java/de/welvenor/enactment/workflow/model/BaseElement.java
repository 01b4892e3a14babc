/*
 * Declares the UUID, name and URI accessors shared by serializable model elements, and restates
 * equals, hashCode and toString.
 */
package de.welvenor.enactment.workflow.model;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

public interface BaseElement extends Serializable {

	@Override
	boolean equals(Object obj);

	UUID getId();

	String getName();

	URI getUri();

	@Override
	int hashCode();

	void setId(UUID id);

	void setName(String name);

	void setUri(URI uri);

	@Override
	String toString();

}
