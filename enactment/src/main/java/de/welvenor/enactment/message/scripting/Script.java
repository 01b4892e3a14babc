/*
 * Read-only view of a script's code, id, name and type, either library or script.
 */
package de.welvenor.enactment.message.scripting;

import java.util.UUID;

public interface Script {

  public static enum Type {
    LIBRARY,
    SCRIPT
  }

  public static final UUID DEFAULT_ID = UUID.fromString("00000000-0000-0000-0000-000000000000");

  String getCode();

  UUID getId();

  String getName();

  Type getType();
}
