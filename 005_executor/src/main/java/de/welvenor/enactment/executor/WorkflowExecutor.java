package de.welvenor.enactment.executor;

import de.welvenor.enactment.executor.filter.Filter;
import de.welvenor.enactment.message.scripting.Script;
import de.welvenor.enactment.workflow.WorkflowInstance;
import de.welvenor.enactment.workflow.WorkflowManager;
import de.welvenor.enactment.workflow.WorkflowQuery;
import de.welvenor.enactment.workflow.model.WorkflowScriptElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes workflows.
 *
 * @param <E> element type
 */
public class WorkflowExecutor<E> {

  private static final Logger LOGGER;

  static {
    LOGGER = LoggerFactory.getLogger(WorkflowExecutor.class);
  }

  /**
   * @param elements element collection to filter
   * @param filters  filters an element has to pass, all must accept it
   * @param <E>      element type
   * @return filtered elements, never null
   */
  private static <E> Collection<E> filter(final Collection<E> elements, final Iterable<Filter<E>> filters) {
    // An empty input is returned as is rather than copied. Otherwise a new list keeps the input
    // order, and with no filters every element is accepted.
    if (elements.isEmpty()) {
      return elements;
    }

    final List<E> accepted = new ArrayList<E>(elements.size());

    // The label lets the first rejecting filter skip straight to the next element, so later
    // filters are not asked.
    element:
    for (final E element : elements) {
      for (final Filter<E> filter : filters) {
        if (!filter.accept(element)) {
          continue element;
        }
      }

      accepted.add(element);
    }

    return accepted;
  }

  /**
   * Libraries come before scripts, so the executor receives them in that order. A null list from
   * the instance counts as empty.
   */
  private static List<Script> getAllScripts(final WorkflowInstance instance) {
    final List<Script> all = new ArrayList<Script>();

    final List<WorkflowScriptElement> libraries = instance.getLibraries();
    if (libraries != null) {
      all.addAll(libraries);
    }

    final List<WorkflowScriptElement> scripts = instance.getScripts();
    if (scripts != null) {
      all.addAll(scripts);
    }

    return all;
  }

  private final StatisticStore statisticStore;
  private final WorkflowManagerLoader workflowManagerLoader;

  public WorkflowExecutor(final WorkflowManagerLoader workflowManagerLoader, final StatisticStore statisticStore) {
    this.workflowManagerLoader = workflowManagerLoader;
    this.statisticStore = statisticStore;
  }

  /**
   * Executes the given workflow {@link WorkflowQuery queries}.
   *
   * @param config  configuration of the execution
   * @param queries queries to filter the workflows
   * @see #execute(UUID, Config, WorkflowQuery...)
   */
  public void execute(final Config<E> config, final WorkflowQuery... queries) {
    // Each call gets its own random execution id for the log lines.
    this.execute(UUID.randomUUID(), config, queries);
  }

  /**
   * Executes the given workflow {@link WorkflowQuery queries}.
   * The workflow manager is loaded once for all queries. Workflow and script filters are
   * applied in the following order:
   * <ul>
   * <li>apply workflow query filters</li>
   * <li>for each query: search the workflow instances</li>
   * <li>for each query: apply workflow instance filters</li>
   * <li>for each instance: get all scripts</li>
   * <li>for each instance: apply script filters</li>
   * <li>for each instance: execute scripts</li>
   * </ul>
   *
   * @param id      identifier for this execution, used only for logging, can be {@code null}
   * @param config  configuration of the execution
   * @param queries queries to filter the workflows
   */
  public void execute(final UUID id, final Config<E> config, final WorkflowQuery... queries) {
    LOGGER.debug("WorkflowExecutor[{}]: start executing", id);
    final long before = System.currentTimeMillis();
    // The finally block logs the elapsed time even when processing throws, and the exception still
    // reaches the caller.
    try {
      this.processQueries(id, config, queries);
    } finally {
      LOGGER.debug("WorkflowExecutor[{}]: finished executing in {}", id, new Duration(before, System.currentTimeMillis()));
    }
  }

  /**
   * Processes each workflow instance ({@link WorkflowInstance}).
   *
   * @param executionId executionId, only for logging
   * @param queryId     queryId, only for logging
   * @param config      configuration of this execution
   * @param instances   workflow instance to filter and execute
   */
  private void processInstances(final UUID executionId, final UUID queryId, final Config<E> config, final Collection<WorkflowInstance> instances) {
    if (instances.isEmpty()) {
      LOGGER.debug("WorkflowExecutor[{}][{}]: skipped (no instances found)", executionId, queryId);
      return;
    }

    final Collection<WorkflowInstance> filteredInstances = filter(instances, config.getWorkflowInstanceFilters());
    if (filteredInstances.isEmpty()) {
      LOGGER.debug("WorkflowExecutor[{}][{}]: skipped (all instances filtered)", executionId, queryId);
      return;
    }

    // The counter is zero-based, counts only instances that passed the filters and restarts for
    // every query. It only tags log lines.
    int instanceCounter = 0;
    for (final WorkflowInstance instance : filteredInstances) {
      this.processScripts(executionId, queryId, instanceCounter, config, instance);
      instanceCounter++;
    }
  }

  /**
   * Processes each workflow query ({@link WorkflowQuery}).
   *
   * @param executionId executionId, only for logging
   * @param config      configuration of this execution
   * @param queries     workflow queries to filter and process
   */
  private void processQueries(final UUID executionId, final Config<E> config, final WorkflowQuery... queries) {
    if (queries.length == 0) {
      LOGGER.debug("WorkflowExecutor[{}]: skipped (no queries given)", executionId);
      return;
    }

    // Since queries is not empty here, filter builds a new list rather than returning the array
    // view.
    final Collection<WorkflowQuery> filteredQueries = filter(Arrays.asList(queries), config.getWorkflowQueryFilters());
    if (filteredQueries.isEmpty()) {
      LOGGER.debug("WorkflowExecutor[{}]: skipped (all queries filtered)", executionId);
      return;
    }

    // The manager is loaded only after some query passes its filters, and once for all of them.
    // Without a manager nothing runs.
    final String workflowIdentifier = config.getWorkflowIdentifier();
    final WorkflowManager workflowManager = this.workflowManagerLoader.load(workflowIdentifier);
    if (workflowManager == null) {
      LOGGER.debug("WorkflowExecutor[{}]: skipped (no workflow found for identifier {})", executionId, workflowIdentifier);
      return;
    }

    for (final WorkflowQuery query : filteredQueries) {
      LOGGER.debug("WorkflowExecutor[{}]: {}", executionId, query);
      // Queries run in order, and an exception from a search or an execution stops the remaining
      // ones.
      this.processInstances(executionId, query.getId(), config, workflowManager.searchWorkflowInstances(query));
    }
  }

  /**
   * Processes each workflow script ({@link Script}).
   *
   * @param executionId     executionId, only for logging
   * @param queryId         queryId, only for logging
   * @param instanceCounter instanceCounter, only for logging
   * @param config          configuration of this execution
   * @param instance        workflow instance, used to load the scripts
   */
  private void processScripts(final UUID executionId, final UUID queryId, final int instanceCounter, final Config<E> config, final WorkflowInstance instance) {
    final Collection<Script> scripts = getAllScripts(instance);
    if (scripts.isEmpty()) {
      LOGGER.debug("WorkflowExecutor[{}][{}][{}]: skipped (no scripts found)", executionId, queryId, instanceCounter);
      return;
    }

    final Collection<Script> filteredScripts = filter(scripts, config.getScriptFilters());
    if (filteredScripts.isEmpty()) {
      LOGGER.debug("WorkflowExecutor[{}][{}][{}]: skipped (all scripts filtered)", executionId, queryId, instanceCounter);
      return;
    }

    final String userIdentifier = config.getUserIdentifier();

    // register usage now
    LOGGER.debug("WorkflowExecutor[{}][{}][{}]: registered usage for {}", executionId, queryId, instanceCounter, userIdentifier);
    // Usage is counted once per instance that still has scripts after filtering. It is counted
    // before they run, so it holds even when execution fails or throws.
    this.statisticStore.registerUsage(userIdentifier);

    // Each instance gets a fresh evaluation id, which is passed to the executor and logged.
    final UUID evaluationId = UUID.randomUUID();

    LOGGER.info("WorkflowExecutor[{}][{}][{}]: executing scripts as {} with {}", executionId, queryId, instanceCounter, userIdentifier, evaluationId);
    final long before = System.currentTimeMillis();
    final ScriptExecutor<E> scriptExecutor = config.getScriptExecutor();
    final boolean result = scriptExecutor.execute(evaluationId, instance, config.getElement(), filteredScripts);
    final Duration duration = new Duration(before, System.currentTimeMillis());
    // A false result is only logged as a warning, and later instances and queries still run.
    if (result) {
      LOGGER.info("WorkflowExecutor[{}][{}][{}]: evaluation {} completed in {}", executionId, queryId, instanceCounter, evaluationId, duration);
    } else {
      LOGGER.warn("WorkflowExecutor[{}][{}][{}]: evaluation {} aborted in {}", executionId, queryId, instanceCounter, evaluationId, duration);
    }
  }

  /**
   * Workflow execution configuration.
   *
   * @param <E> element type
   */
  public interface Config<E> {

    /**
     * Returns the element to execute the scripts on.
     *
     * @return the element
     */
    E getElement();

    /**
     * Returns the script executor.
     *
     * @return script executor, never {@code null}
     */
    ScriptExecutor<E> getScriptExecutor();

    /**
     * Returns the script filters.
     *
     * @return script filters, never {@code null}
     */
    Iterable<Filter<Script>> getScriptFilters();

    /**
     * Returns the user identifier for statistics.
     *
     * @return user identifier, never {@code null}
     */
    String getUserIdentifier();

    /**
     * Returns the workflow identifier.
     *
     * @return workflow identifier, never {@code null}
     */
    String getWorkflowIdentifier();

    /**
     * Returns the workflow instance filters.
     *
     * @return workflow instance filters, never {@code null}
     */
    Iterable<Filter<WorkflowInstance>> getWorkflowInstanceFilters();

    /**
     * Returns the workflow query filters.
     *
     * @return workflow query filters, never {@code null}
     */
    Iterable<Filter<WorkflowQuery>> getWorkflowQueryFilters();

  }

}
