/*
 * Queries a WorkflowManager built from the jira fixture after a conversion and XML read-back, so
 * the tests see the workflow as parsed back from XML. Workflow queries find an instance only when
 * issue type and state change both match an event; activation queries need the element and
 * activator to be connected.
 */
package de.welvenor.enactment.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welvenor.enactment.ExportFixture;
import de.welvenor.enactment.workflow.WorkflowInstance.OperationType;
import de.welvenor.enactment.workflow.activation.ActivationInstance;
import de.welvenor.enactment.workflow.activation.ActivationQuery;

import java.util.SortedSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkflowManagerTest {

  private static WorkflowManager manager;

  @BeforeAll
  static void load() throws Exception {
    manager = new WorkflowManager(ExportFixture.convertAndReadBack("jira"));
  }

  /**
   * The start state is always Open; the operation is always SAVE.
   */
  private static SortedSet<WorkflowInstance> search(final String type, final String endState) {
    return manager.searchWorkflowInstances(new WorkflowQuery(new WorkflowIssueType(type), new WorkflowIssueState("Open"),
        new WorkflowIssueState(endState), ExportFixture.ACTIVITY, OperationType.SAVE));
  }

  @Test
  void changeCoveredByAnEventFindsItsInstance() {
    final SortedSet<WorkflowInstance> instances = search("Task", "Done");

    // Exactly one instance, carrying the fixture activator, its script and the library.
    assertEquals(1, instances.size());
    final WorkflowInstance instance = instances.first();
    assertEquals(ExportFixture.ACTIVATOR, instance.getActivator().getId());
    assertEquals("Specification done_script", instance.getScripts().get(0).getName());
    assertEquals("Helpers", instance.getLibraries().get(0).getName());
  }

  @Test
  void changeNoEventCoversFindsNothing() {
    // Open to Open misses the end state and Bug misses the type, so both find nothing.
    assertTrue(search("Task", "Open").isEmpty());
    assertTrue(search("Bug", "Done").isEmpty());
  }

  @Test
  void activationOfConnectedPairFindsInstance() {
    final ActivationInstance instance = manager.searchActivationInstance(
        new ActivationQuery(ExportFixture.ACTIVITY, ExportFixture.ACTIVATOR, "alice", "title"));

    assertEquals("Write specification", instance.getEnactedProcessElement().getName());
    assertEquals(1, instance.getScripts().size());
    assertEquals(1, instance.getLibraries().size());
  }

  @Test
  void activationOfUnconnectedPairIsRejected() {
    // The artifact is not connected to the activator, so the lookup throws instead of returning an
    // instance.
    assertThrows(IllegalArgumentException.class, () -> manager.searchActivationInstance(
        new ActivationQuery(ExportFixture.ARTIFACT, ExportFixture.ACTIVATOR, "alice", "title")));
  }
}
