/*
 * Decides whether and how a workflow instance's scripts run. Library scripts and regular scripts
 * are gathered into one list and passed through the configured script filters. The result goes to
 * the configured ScriptExecutor only if at least one surviving script has type SCRIPT. Subclasses
 * supply the instance and config and call processScripts. It returns null whenever a step finds
 * nothing to run, so callers must treat null as "skipped". Each run gets a fresh evaluation id,
 * and its elapsed time is logged.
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

/**
 * Base executing.
 */
public abstract class AbstractExecute<E, I extends BaseInstance, R> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractExecute.class);


  /**
   * Libraries come first and then the instance's own scripts, so filters and the executor see them
   * in that order.
   */
  private List<Script> getAllScripts(I instance) {
    List<Script> all = new ArrayList<>();
    all.addAll(instance.getLibraries());
    all.addAll(instance.getScripts());
    return all;
  }

  /**
   * Applying the given filters and returning only the elements that match all conditions.
   *
   * @return matching elements
   */
  <FE> Collection<FE> filter(Collection<FE> elements, Iterable<Filter<FE>> filters) {
    // An empty input is returned as is rather than copied. With an empty filter iterable, every
    // element is accepted.
    if (elements.isEmpty()) {
      return elements;
    } else {
      List<FE> accepted = new ArrayList<>(elements.size());
      // The label lets one rejecting filter jump straight to the next element, so an element is
      // added only after every filter accepted it. For example, with filters A and B, an element
      // that A rejects is never passed to B.
      elements:
      for (FE element : elements) {
        for (Filter<FE> filter : filters) {
          if (!filter.accept(element)) {
            continue elements;
          }
        }
        accepted.add(element);
      }
      return accepted;
    }
  }


  @CheckForNull
  R processScripts(UUID executionId, UUID queryId, int instanceCounter, BaseConfig<E, I, R> config, I instance) {
    Collection<Script> scripts = getAllScripts(instance);
    if (scripts.isEmpty()) {
      LOGGER.debug("BaseExecute[{}][{}][{}]: skipped (no scripts found)", executionId, queryId, instanceCounter);
      return null;
    }
    Collection<Script> filteredScripts = filter(scripts, config.getScriptFilters());
    if (filteredScripts.isEmpty()) {
      LOGGER.debug("BaseExecute[{}][{}][{}]: skipped (all scripts filtered)", executionId, queryId, instanceCounter);
      return null;
    }
    // Libraries alone are nothing to execute, so at least one SCRIPT-typed entry must survive
    // filtering.
    if (onlyLibraryScripts(filteredScripts)) {
      LOGGER.debug("BaseExecute[{}][{}][{}]: skipped (only library scripts)", executionId, queryId, instanceCounter);
      return null;
    }
    String userIdentifier = config.getUserIdentifier();
    LOGGER.debug("BaseExecute[{}][{}][{}]: registered usage for {}", executionId, queryId, instanceCounter, userIdentifier);
    // A new id per evaluation separates runs that share the same execution id, query id and
    // counter in the log.
    UUID evaluationId = UUID.randomUUID();
    LOGGER.info("BaseExecute[{}][{}][{}]: executing scripts as {} with {}", executionId, queryId, instanceCounter, userIdentifier, evaluationId);
    long before = System.currentTimeMillis();
    ScriptExecutor<E, I, R> scriptExecutor = config.getScriptExecutor();
    // The filtered list, in library-then-script order, goes to the executor, and its result, which
    // may itself be null, is returned unchanged.
    R result = scriptExecutor.execute(evaluationId, instance, config.getElement(), filteredScripts);
    Duration duration = new Duration(before, System.currentTimeMillis());
    LOGGER.info("BaseExecute[{}][{}][{}]: evaluation {} completed in {}", executionId, queryId, instanceCounter, evaluationId, duration);
    return result;
  }

  /**
   * Returns true when no script has type SCRIPT, which includes an empty collection. Any other
   * type is treated as a library here.
   */
  boolean onlyLibraryScripts(Collection<Script> scripts) {
    for (Script script : scripts) {
      Script.Type type = script.getType();
      if (type == Script.Type.SCRIPT) {
        return false;
      }
    }
    return true;
  }


  /**
   * Config.
   */
  public interface BaseConfig<E, I extends BaseInstance, R> {

    /**
     * @return element on which the scripts are executed.
     */
    E getElement();

    String getWorkflowIdentifier();

    /**
     * @return the executor.
     */
    ScriptExecutor<E, I, R> getScriptExecutor();

    /**
     * @return filters a script has to pass to be executed.
     */
    Iterable<Filter<Script>> getScriptFilters();

    /**
     * @return identifier of the executing user.
     */
    String getUserIdentifier();
  }
}
