/*
 * Contract for a serializable model element identified by a UUID, a name and a URI, each declared
 * non-null, with equality, hashing and text form redeclared.
 */
package de.welvenor.enactment.workflow.model;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

import javax.annotation.Nonnull;

public interface BaseElement extends Serializable {

  @Override
  boolean equals(Object o);

  @Nonnull
  UUID getId();

  @Nonnull
  String getName();

  @Nonnull
  URI getUri();

  @Override
  int hashCode();

  void setId(@Nonnull UUID id);

  void setName(@Nonnull String name);

  void setUri(@Nonnull URI uri);

  @Override
  String toString();

}
