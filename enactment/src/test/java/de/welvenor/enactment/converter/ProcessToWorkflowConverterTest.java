/*
 * Checks how exported process models become Workflow objects. ExportFixture.convert builds a
 * workflow from a fixture export, optionally after a text edit of its model XML, and the tests
 * read back element names, scripts, event containers and URIs. Edits add an activity, set a sort
 * key, break or drop a URL, or point a parent at an unknown guid, so each ordering or error rule
 * shows up in the element list or the exception message. A last test builds an activity by hand to
 * check which states TransitionEventBuilderV1 turns into events.
 */
package de.welvenor.enactment.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welvenor.enactment.ExportFixture;
import de.welvenor.enactment.workflow.event.TransitionEventBuilderV1;
import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowEvent;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ProcessToWorkflowConverterTest {

  /**
   * Runs once per system type, and both runs assert the same names, scripts and activator.
   */
  @ParameterizedTest
  @ValueSource(strings = { "jira", "rtc" })
  void convertsExportWithTheSystemsBuilders(final String systemType) throws Exception {
    final Workflow workflow = ExportFixture.convert(systemType);

    assertEquals(Workflow.VERSION, workflow.getVersion());
    // Only the first process is examined; an export without one would make next() throw
    // NoSuchElementException.
    final WorkflowProcess process = workflow.getProcesses().iterator().next();
    assertEquals(List.of("Write specification", "Specification", "Draft", "Done"),
        process.getElements().stream().map(WorkflowElement::getName).collect(Collectors.toList()));
    // The assertions rely on the order getEnactmentElementsByType returns: the helper function
    // first, the activator script second.
    final List<WorkflowElement> scripts = process.getEnactmentElementsByType("enactmentscript");
    assertEquals("function helper() { return 42; }", scripts.get(0).getScriptContent());
    assertTrue(scripts.get(1).getScriptContent().contains("all_at_once activator triggered"));
    assertEquals("all_at_once", process.getEventContainers().get(0).getActivatorType());
    assertEquals("Task", process.getEventContainers().get(0).getEvents().get(0).getIssueType());

    // Writing, reading back and writing again must give the same string, so reading keeps
    // everything the writer emits; both writes pass false so their formats match.
    final String xml = Workflow.convertToXmlString(workflow, false);
    final Workflow read = Workflow.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals(xml, Workflow.convertToXmlString(read, false));
  }

  @Test
  void exportWithoutProcessIsRejected() throws Exception {
    // The zip holds only the model entry, so the converter finds no process file and must fail
    // with exactly this message.
    final byte[] zip = ExportFixture.zip(ProcessToWorkflowConverter.MODEL_PATH);

    final ConversionException e = assertThrows(ConversionException.class,
        () -> new ProcessToWorkflowConverter().convert("bob", new ByteArrayInputStream(zip), null, null));
    assertEquals("can not find Process.xml", e.getMessage());
  }

  /**
   * Converts the jira fixture after applying edit to its model XML and returns the first process's
   * element names in stored order.
   */
  private static List<String> elementNames(final UnaryOperator<String> edit) throws Exception {
    final WorkflowProcess process = ExportFixture.convert("jira", edit).getProcesses().iterator().next();
    return process.getElements().stream().map(WorkflowElement::getName).collect(Collectors.toList());
  }

  @Test
  void rootsOfOneTypeAndChildrenAreOrderedBySortKey() throws Exception {
    // The first edit inserts a second activity with indexModeNumber 1 just before the artifact;
    // the second gives the draft element sortKeyNumber 9. The expected list puts the new activity
    // right after the first one, and moves Draft from before Done to after it.
    final List<String> names = elementNames(xml -> xml
        .replace("<Artifact identity=\"6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0201\"",
            "<Activity identity=\"6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0102\" exportGuid=\"review\" indexModeNumber=\"1\""
                + " name=\"Review specification\" externalURL=\"http://process.example/review\"/>"
                + "<Artifact identity=\"6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0201\"")
        .replace("exportGuid=\"draft\"", "exportGuid=\"draft\" sortKeyNumber=\"9\""));

    assertEquals(List.of("Write specification", "Review specification", "Specification", "Done", "Draft"), names);
  }

  @Test
  void elementWithoutUsableUrlIsKeptWithoutUri() throws Exception {
    // The spec URL gets a space in it and the draft element loses its externalURL; both elements
    // must still be converted, in place, with a null URI.
    final Workflow workflow = ExportFixture.convert("jira", xml -> xml
        .replace("http://process.example/spec", "http://process.example/the spec")
        .replace(" externalURL=\"http://process.example/draft\"", ""));

    final List<WorkflowElement> elements = workflow.getProcesses().iterator().next().getElements();
    // Names are checked first so that the null checks below are known to hit Specification and
    // Draft.
    assertEquals(List.of("Specification", "Draft"), List.of(elements.get(1).getName(), elements.get(2).getName()));
    assertNull(elements.get(1).getUri());
    assertNull(elements.get(2).getUri());
  }

  @Test
  void elementWithoutParentOrRootOfItsTypeIsAConversionError() {
    // The spec element loses its indexModeNumber and gets parentExportGuid "gone", which the test
    // expects to match no element; conversion must then fail with a message naming the missing
    // depthFirstOrder attribute.
    final ConversionException e = assertThrows(ConversionException.class, () -> ExportFixture.convert("jira",
        xml -> xml.replace("exportGuid=\"spec\" indexModeNumber=\"1\"", "exportGuid=\"spec\" parentExportGuid=\"gone\"")));
    assertTrue(e.getMessage().endsWith("does not have attribute with name depthFirstOrder"));
  }

  /**
   * Only id, type, subtype and parent are set; a null parent gives a state with no artifact.
   */
  private static WorkflowElement state(final WorkflowElement parent) {
    final WorkflowElement state = new WorkflowElement();
    state.setId(UUID.randomUUID());
    state.setType("artifact");
    state.setSubtype("state");
    state.setParent(parent);
    return state;
  }

  private static WorkflowElementAssociation association(final String type, final WorkflowElement target) {
    final WorkflowElementAssociation association = new WorkflowElementAssociation();
    association.setType(type);
    association.setTarget(target);
    return association;
  }

  @Test
  void transitionEventsSkipStatesWithoutParent() {
    final WorkflowElement artifact = new WorkflowElement();
    artifact.setId(UUID.randomUUID());
    final WorkflowElement activity = new WorkflowElement();
    activity.setId(UUID.randomUUID());
    // One input and one output state under artifact, and one of each with no parent.
    activity.setAssociations(new ArrayList<>(List.of(association("input", state(artifact)), association("input", state(null)),
        association("output", state(artifact)), association("output", state(null)))));

    // The second argument is an empty element; exactly one event is expected, bound to artifact,
    // so the parentless states add none.
    final List<WorkflowEvent> events = new TransitionEventBuilderV1().buildEvents(activity, new WorkflowElement());
    assertEquals(1, events.size());
    assertEquals(artifact, events.get(0).getBoundProcessElement());
  }
}
