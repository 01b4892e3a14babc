/*
 * Runs the scripts of the single activation instance that a query selects in a named workflow.
 * execute gives each call an id and logs its elapsed time. processActivation loads the workflow
 * manager, searches for the instance and hands it to the inherited processScripts. That result,
 * possibly null, is returned unchanged.
 */
package de.welvenor.enactment.executor;

import de.welvenor.enactment.workflow.WorkflowManager;
import de.welvenor.enactment.workflow.activation.ActivationInstance;
import de.welvenor.enactment.workflow.activation.ActivationQuery;

import java.util.UUID;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationExecutor<E, R> extends AbstractExecute<E, ActivationInstance, R> {

  private static final Logger LOGGER = LoggerFactory.getLogger(ActivationExecutor.class);

  private final WorkflowManagerLoader workflowManagerLoader;

  public ActivationExecutor(final WorkflowManagerLoader workflowManagerLoader, final StatisticStore statisticStore) {
    super(statisticStore);
    this.workflowManagerLoader = workflowManagerLoader;
  }

  @CheckForNull
  public R execute(final ActivationConfig<E, R> config, final ActivationQuery query) {
    return execute(UUID.randomUUID(), config, query);
  }

  /**
   * The duration is logged in finally, so it appears even when loading the workflow fails or the
   * script executor throws.
   */
  @CheckForNull
  public R execute(final UUID id, final ActivationConfig<E, R> config, final ActivationQuery query) {
    LOGGER.debug("ActivationExecutor[{}]: start executing", id);
    final long before = System.currentTimeMillis();
    try {
      return processActivation(id, config, query);
    } finally {
      final Duration duration = new Duration(before, System.currentTimeMillis());
      LOGGER.debug("ActivationExecutor[{}]: finished executing in {}", id, duration);
    }
  }

  @CheckForNull
  private R processActivation(final UUID executionId, final ActivationConfig<E, R> config, final ActivationQuery query) {
    final String workflowIdentifier = config.getWorkflowIdentifier();

    final WorkflowManager workflowManager = workflowManagerLoader.load(workflowIdentifier);
    // Unlike in WorkflowExecutor, an unknown workflow here is an error: it is logged and thrown as
    // ExecutorException rather than skipped.
    if (workflowManager == null) {
      LOGGER.error("ActivationExecutor[{}]: no workflow found for identifier {}", executionId, workflowIdentifier);
      throw new ExecutorException("no workflow found for identifier " + workflowIdentifier);
    }

    LOGGER.debug("ActivationExecutor[{}]: {}", executionId, query);
    // The instance counter is fixed at 0 because only one instance is processed; the query's id
    // serves as the query id in log lines.
    return processScripts(executionId, query.getId(), 0, config, workflowManager.searchActivationInstance(query));
  }

  public interface ActivationConfig<E, R> extends BaseConfig<E, ActivationInstance, R> {
    // no special configuration needed for activation
  }

}
