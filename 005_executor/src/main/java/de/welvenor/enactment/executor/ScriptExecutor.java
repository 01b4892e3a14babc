package de.welvenor.enactment.executor;

import de.welvenor.enactment.message.scripting.Script;
import de.welvenor.enactment.workflow.WorkflowInstance;

import java.util.Collection;
import java.util.UUID;

/**
 * Handles the execution of different kind of scripts neutral to the runtime.
 *
 * @param <E> element type where the scripts should be executed
 */
public interface ScriptExecutor<E> {

  /**
   * @param evaluationId     evaluation id
   * @param workflowInstance workflow instance
   * @param element          element
   * @param scripts          scripts to execute
   * @return {@code true} in case of successful execution
   */
  boolean execute(final UUID evaluationId, final WorkflowInstance workflowInstance, final E element, final Collection<Script> scripts);
}
