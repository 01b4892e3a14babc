package de.welvenor.enactment.executor;

import de.welvenor.enactment.message.scripting.Script;

import java.util.Collection;
import java.util.UUID;

/**
 * Runs the given scripts against one instance and element under an evaluation id.
 */
public interface ScriptExecutor<E, I, R> {

  R execute(final UUID id, final I instance, final E element, final Collection<Script> scripts);

}
