/*
 * Shared base for executors that run an instance's scripts through a configured ScriptExecutor.
 * Subclasses look up instances and call processScripts once for each instance. It joins the
 * instance's library and regular scripts and drops those the config's script filters reject. It
 * returns null without executing when nothing remains or only libraries remain. Otherwise it
 * records a usage for the config's user in the shared StatisticStore, runs the executor under a
 * fresh evaluation id and logs the elapsed time. Subclasses also reuse the generic filter helper
 * for queries and instances.
 */
package de.welvenor.enactment.executor;

import de.welvenor.enactment.executor.filter.Filter;
import de.welvenor.enactment.message.scripting.Script;
import de.welvenor.enactment.workflow.BaseInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExecute<E, I extends BaseInstance, R> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExecute.class);

  private final StatisticStore statisticStore;

  AbstractExecute(final StatisticStore statisticStore) {
    this.statisticStore = statisticStore;
  }

  /**
   * Libraries come first, then regular scripts, and filter keeps this order, so the executor
   * receives libraries ahead of regular scripts.
   */
  private List<Script> getAllScripts(final I instance) {
    final List<Script> all = new ArrayList<>();
    all.addAll(instance.getLibraries());
    all.addAll(instance.getScripts());
    return all;
  }

  <FE> Collection<FE> filter(final Collection<FE> elements, final Iterable<Filter<FE>> filters) {
    if (elements.isEmpty()) {
      return elements;
    }

    final List<FE> accepted = new ArrayList<>(elements.size());

    for (final FE element : elements) {
      boolean valid = true;
      for (final Filter<FE> filter : filters) {
        if (!filter.accept(element)) {
          valid = false;
          break;
        }
      }
      if (valid) {
        accepted.add(element);
      }
    }

    return accepted;
  }

  @CheckForNull
  R processScripts(final UUID executionId,
                   final UUID queryId,
                   final int instanceCounter,
                   final BaseConfig<E, I, R> config,
                   final I instance) {
    final Collection<Script> scripts = getAllScripts(instance);
    if (scripts.isEmpty()) { // early exit (no scripts found)
      LOGGER.debug("BaseExecute[{}][{}][{}]: skipped (no scripts found)", executionId, queryId, instanceCounter);
      return null;
    }
    final Collection<Script> filteredScripts = filter(scripts, config.getScriptFilters());
    if (filteredScripts.isEmpty()) { // early return (skip scripts, all filtered)
      LOGGER.debug("BaseExecute[{}][{}][{}]: skipped (all scripts filtered)", executionId, queryId, instanceCounter);
      return null;
    }
    // Reached only with a non-empty collection, so true here means every remaining script is a
    // library and there is nothing to run.
    if (onlyLibraryScripts(filteredScripts)) { // early return (skip execution, only library scripts)
      LOGGER.debug("BaseExecute[{}][{}][{}]: skipped (only library scripts)", executionId, queryId, instanceCounter);
      return null;
    }
    final String userIdentifier = config.getUserIdentifier();

    // Counted before the scripts run, so it holds even when execution fails or throws.
    statisticStore.registerUsage(userIdentifier);
    LOGGER.debug("BaseExecute[{}][{}][{}]: registered usage for {}", executionId, queryId, instanceCounter, userIdentifier);

    final UUID evaluationId = UUID.randomUUID();
    LOGGER.info("BaseExecute[{}][{}][{}]: executing scripts as {} with {}", executionId, queryId, instanceCounter, userIdentifier, evaluationId);

    final long before = System.currentTimeMillis();
    final R result = config.getScriptExecutor().execute(evaluationId, instance, config.getElement(), filteredScripts);
    // Measured without finally, so if the executor throws, no completion line is logged and the
    // exception propagates to the caller.
    final Duration duration = new Duration(before, System.currentTimeMillis());
    LOGGER.info("BaseExecute[{}][{}][{}]: evaluation {} completed in {}", executionId, queryId, instanceCounter, evaluationId, duration);

    return result;
  }

  boolean onlyLibraryScripts(final Collection<Script> scripts) {
    for (final Script script : scripts) {
      if (script.getType() == Script.Type.SCRIPT) {
        return false;
      }
    }
    return true;
  }

  public interface BaseConfig<E, I extends BaseInstance, R> {

    E getElement();

    ScriptExecutor<E, I, R> getScriptExecutor();

    Iterable<Filter<Script>> getScriptFilters();

    String getUserIdentifier();

    String getWorkflowIdentifier();
  }

}
