/*
 * Runs the scripts of the activation instance that a workflow finds for a query. The workflow is
 * looked up through the WorkflowManagerLoader by the config's workflow identifier. When none is
 * loaded, nothing runs and null is returned. Otherwise the found instance goes to the shared
 * processScripts with the query's id and a counter of 0. Every call is timed and logged under an
 * execution id.
 */
package de.welvenor.enactment.executor;

import de.welvenor.enactment.workflow.WorkflowManager;
import de.welvenor.enactment.workflow.activation.ActivationInstance;
import de.welvenor.enactment.workflow.activation.ActivationQuery;

import java.util.UUID;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Script executor.
 */
public class ActivationExecutor<E, R> extends AbstractExecute<E, ActivationInstance, R> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ActivationExecutor.class);
  private final WorkflowManagerLoader workflowManagerLoader;

  public ActivationExecutor(WorkflowManagerLoader workflowManagerLoader) {
    this.workflowManagerLoader = workflowManagerLoader;
  }

  /**
   * Executes the scripts of the {@link ActivationInstance} found for the given query
   * using a newly generated execution id.
   *
   * @return result returned by the script executor, or {@code null} if nothing was executed.
   */
  @CheckForNull
  public R execute(ActivationConfig<E, R> config, ActivationQuery query) {
    return execute(UUID.randomUUID(), config, query);
  }


  /**
   * The caller-supplied id labels all log lines of this run and is passed on as the execution id.
   */
  @CheckForNull
  public R execute(UUID id, ActivationConfig<E, R> config, ActivationQuery query) {
    LOGGER.debug("ActivationExecutor[{}]: start executing", id);
    long before = System.currentTimeMillis();
    try {
      return processActivation(id, config, query);
    } finally {
      // This sits in finally, so the duration is logged even when processing throws.
      LOGGER.debug("ActivationExecutor[{}]: finished executing in {}", id, new Duration(before, System.currentTimeMillis()));
    }
  }


  @CheckForNull
  private R processActivation(UUID executionId, ActivationConfig<E, R> config, ActivationQuery query) {
    String workflowIdentifier = config.getWorkflowIdentifier();
    WorkflowManager workflowManager = workflowManagerLoader.load(workflowIdentifier);
    if (workflowManager == null) {
      LOGGER.debug("ActivationExecutor[{}]: skipped (no workflow found for identifier {})", executionId, workflowIdentifier);
      return null;
    }
    LOGGER.debug("ActivationExecutor[{}]: {}", executionId, query);
    // One instance is searched per query, so the instance counter passed is 0.
    return processScripts(executionId, query.getId(), 0, config, workflowManager.searchActivationInstance(query));
  }


  /**
   * Configuration for the execution of scripts on an element.
   */
  public interface ActivationConfig<E, R> extends BaseConfig<E, ActivationInstance, R> {

  }
}
