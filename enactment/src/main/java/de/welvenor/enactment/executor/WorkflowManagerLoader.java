package de.welvenor.enactment.executor;

import de.welvenor.enactment.workflow.WorkflowManager;

import javax.annotation.CheckForNull;

/**
 * Resolves a workflow identifier to its manager; callers treat null as no such workflow.
 */
public interface WorkflowManagerLoader {

  @CheckForNull
  WorkflowManager load(String workflowIdentifier);
}
