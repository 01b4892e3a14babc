/*
 * Drives WorkflowExecutor and ActivationExecutor against a WorkflowManager loaded once from the
 * jira fixture. The loader answers that manager only for "demo"; script executors record what they
 * receive in ran, and usage::add collects the user identifiers the executors register. Tests check
 * which scripts run and in what order, that filtered runs record neither scripts nor usage, and
 * what the activation executor returns or throws.
 */
package de.welvenor.enactment.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welvenor.enactment.ExportFixture;
import de.welvenor.enactment.executor.ActivationExecutor.ActivationConfig;
import de.welvenor.enactment.executor.WorkflowExecutor.WorkflowConfig;
import de.welvenor.enactment.executor.filter.Filter;
import de.welvenor.enactment.executor.filter.ScriptFilter;
import de.welvenor.enactment.message.scripting.Script;
import de.welvenor.enactment.workflow.BaseInstance;
import de.welvenor.enactment.workflow.WorkflowInstance;
import de.welvenor.enactment.workflow.WorkflowInstance.OperationType;
import de.welvenor.enactment.workflow.WorkflowIssueState;
import de.welvenor.enactment.workflow.WorkflowIssueType;
import de.welvenor.enactment.workflow.WorkflowManager;
import de.welvenor.enactment.workflow.WorkflowQuery;
import de.welvenor.enactment.workflow.activation.ActivationInstance;
import de.welvenor.enactment.workflow.activation.ActivationQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExecutorTest {

  private static WorkflowManager manager;

  /**
   * Per test instance, and JUnit creates one per test method by default, so each test starts with
   * empty lists.
   */
  private final List<String> ran = new ArrayList<>();
  private final List<String> usage = new ArrayList<>();
  /**
   * Any other identifier yields null, which the last test uses to force an ExecutorException.
   */
  private final WorkflowManagerLoader loader = id -> "demo".equals(id) ? manager : null;

  @BeforeAll
  static void load() throws Exception {
    manager = new WorkflowManager(ExportFixture.convert("jira"));
  }

  /** records the scripts it is handed, as "TYPE:name", and answers their count */
  private <I extends BaseInstance> Integer record(final I instance, final List<Script> scripts) {
    // One entry per call, the names joined by commas; a call with a library and a script adds
    // "LIBRARY:Helpers,SCRIPT:Specification done_script" and answers 2.
    ran.add(scripts.stream().map(s -> s.getType() + ":" + s.getName()).collect(Collectors.joining(",")));
    return scripts.size();
  }

  /**
   * An issue of type Task going from Open to Done on the fixture activity while saving;
   * WorkflowManagerTest expects exactly one instance for this change.
   */
  private static WorkflowQuery query() {
    return new WorkflowQuery(new WorkflowIssueType("Task"), new WorkflowIssueState("Open"), new WorkflowIssueState("Done"),
        ExportFixture.ACTIVITY, OperationType.SAVE);
  }

  /**
   * The workflow executor's script executor returns Void, so it records and answers null;
   * scriptFilter decides which scripts reach it.
   */
  private WorkflowConfig<String> workflowConfig(final Filter<Script> scriptFilter) {
    return new WorkflowConfig<String>() {
      public String getElement() { return "issue-1"; }
      public ScriptExecutor<String, WorkflowInstance, Void> getScriptExecutor() {
        return (id, instance, element, scripts) -> { record(instance, new ArrayList<>(scripts)); return null; };
      }
      public Iterable<Filter<Script>> getScriptFilters() { return List.of(scriptFilter); }
      public String getUserIdentifier() { return "alice"; }
      public String getWorkflowIdentifier() { return "demo"; }
      public Iterable<Filter<WorkflowInstance>> getWorkflowInstanceFilters() { return List.of(); }
      public Iterable<Filter<WorkflowQuery>> getWorkflowQueryFilters() { return List.of(); }
    };
  }

  /**
   * The result type is Integer, the count record answers; workflowIdentifier lets a test name a
   * workflow the loader does not know.
   */
  private ActivationConfig<String, Integer> activationConfig(final String workflowIdentifier) {
    return new ActivationConfig<String, Integer>() {
      public String getElement() { return "issue-1"; }
      public ScriptExecutor<String, ActivationInstance, Integer> getScriptExecutor() {
        return (id, instance, element, scripts) -> record(instance, new ArrayList<>(scripts));
      }
      public Iterable<Filter<Script>> getScriptFilters() { return List.of(); }
      public String getUserIdentifier() { return "alice"; }
      public String getWorkflowIdentifier() { return workflowIdentifier; }
    };
  }

  @Test
  void workflowExecutorRunsEveryQueryLibrariesFirst() {
    // Two queries in one call give two recorded runs, each with the library before the script, and
    // one usage entry per run.
    new WorkflowExecutor<String>(loader, usage::add).execute(workflowConfig(ScriptFilter.ACCEPT_ALL), query(), query());

    assertEquals(List.of("LIBRARY:Helpers,SCRIPT:Specification done_script",
        "LIBRARY:Helpers,SCRIPT:Specification done_script"), ran);
    assertEquals(List.of("alice", "alice"), usage);
  }

  @Test
  void filteredScriptsDoNotRun() {
    // ACCEPT_NONE drops every script, and the test expects no usage to be registered either.
    new WorkflowExecutor<String>(loader, usage::add).execute(workflowConfig(ScriptFilter.ACCEPT_NONE), query());

    assertTrue(ran.isEmpty());
    assertTrue(usage.isEmpty());
  }

  @Test
  void activationExecutorAnswersTheScriptExecutorsResult() {
    final ActivationQuery query = new ActivationQuery(ExportFixture.ACTIVITY, ExportFixture.ACTIVATOR, "alice", "t");

    // The result 2 is the count of scripts handed over, one library and one script.
    assertEquals(2, new ActivationExecutor<String, Integer>(loader, usage::add).execute(activationConfig("demo"), query));
    assertEquals(List.of("alice"), usage);
    // "other" makes the loader answer null, which must surface as ExecutorException.
    assertThrows(ExecutorException.class,
        () -> new ActivationExecutor<String, Integer>(loader, usage::add).execute(activationConfig("other"), query));
  }
}
