/*
 * Runs the scripts of every workflow instance that a set of queries matches. The config's query
 * filters are applied first, and only then is the workflow manager loaded. For each remaining
 * query, the instances are searched, passed through the instance filters and handed one by one to
 * the inherited processScripts. Every path returns null, since the result type is Void and the
 * results for each instance are discarded. The public execute methods add a run id and log the
 * total elapsed time.
 */
package de.welvenor.enactment.executor;

import de.welvenor.enactment.executor.filter.Filter;
import de.welvenor.enactment.workflow.WorkflowInstance;
import de.welvenor.enactment.workflow.WorkflowManager;
import de.welvenor.enactment.workflow.WorkflowQuery;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecutor<E> extends AbstractExecute<E, WorkflowInstance, Void> {

  private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowExecutor.class);

  private final WorkflowManagerLoader workflowManagerLoader;

  public WorkflowExecutor(final WorkflowManagerLoader workflowManagerLoader, final StatisticStore statisticStore) {
    super(statisticStore);
    this.workflowManagerLoader = workflowManagerLoader;
  }

  @CheckForNull
  public Void execute(final WorkflowConfig<E> config, final WorkflowQuery... queries) {
    return execute(UUID.randomUUID(), config, queries);
  }

  @CheckForNull
  public Void execute(final UUID id, final WorkflowConfig<E> config, final WorkflowQuery... queries) {
    LOGGER.debug("WorkflowExecutor[{}]: start executing", id);
    final long before = System.currentTimeMillis();
    try {
      return processQueries(id, config, queries);
    } finally {
      final Duration duration = new Duration(before, System.currentTimeMillis());
      LOGGER.debug("WorkflowExecutor[{}]: finished executing in {}", id, duration);
    }
  }

  @CheckForNull
  private Void processInstances(final UUID executionId, final UUID queryId, final WorkflowConfig<E> config, final Collection<WorkflowInstance> instances) {
    if (instances.isEmpty()) { // early exit (no instances found)
      LOGGER.debug("WorkflowExecutor[{}][{}]: skipped (no instances found)", executionId, queryId);
      return null;
    }
    // Instance filters run once for each query, so an instance that two queries match is filtered
    // and executed once for each of them.
    final Collection<WorkflowInstance> filteredInstances = filter(instances, config.getWorkflowInstanceFilters());
    if (filteredInstances.isEmpty()) { // early return (skip scripts, all filtered)
      LOGGER.debug("WorkflowExecutor[{}][{}]: skipped (all instances filtered)", executionId, queryId);
      return null;
    }

    // The counter numbers only the instances that passed the filters, starts at 0 for each query,
    // and is used only in log lines.
    int instanceCounter = 0;
    for (final WorkflowInstance instance : filteredInstances) {
      processScripts(executionId, queryId, instanceCounter, config, instance);
      instanceCounter++;
    }
    return null;
  }

  @CheckForNull
  private Void processQueries(final UUID executionId, final WorkflowConfig<E> config, final WorkflowQuery... queries) {
    if (queries.length == 0) { // early return (no queries given)
      LOGGER.debug("WorkflowExecutor[{}]: skipped (no queries given)", executionId);
      return null;
    }
    // Arrays.asList wraps the varargs array; the array is non-empty here, so filter always returns
    // a new list.
    final Collection<WorkflowQuery> filteredQueries = filter(Arrays.asList(queries), config.getWorkflowQueryFilters());
    if (filteredQueries.isEmpty()) { // early return (skip processing, all filtered)
      LOGGER.debug("WorkflowExecutor[{}]: skipped (all queries filtered)", executionId);
      return null;
    }
    // The manager is loaded only after filtering, so no lookup happens when every query is
    // rejected. An unknown workflow is skipped quietly, not treated as an error.
    final String workflowIdentifier = config.getWorkflowIdentifier();
    final WorkflowManager workflowManager = workflowManagerLoader.load(workflowIdentifier);
    if (workflowManager == null) { // early return (skip execution, workflow unknown)
      LOGGER.debug("WorkflowExecutor[{}]: skipped (no workflow found for identifier {})", executionId, workflowIdentifier);
      return null;
    }

    for (final WorkflowQuery query : filteredQueries) {
      LOGGER.debug("WorkflowExecutor[{}]: {}", executionId, query);
      processInstances(executionId, query.getId(), config, workflowManager.searchWorkflowInstances(query));
    }

    return null;
  }

  public interface WorkflowConfig<E> extends BaseConfig<E, WorkflowInstance, Void> {

    Iterable<Filter<WorkflowInstance>> getWorkflowInstanceFilters();

    Iterable<Filter<WorkflowQuery>> getWorkflowQueryFilters();
  }

}
