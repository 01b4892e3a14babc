package de.welvenor.enactment.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welvenor.enactment.ExportFixture;
import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ProcessToWorkflowConverterTest {

  @ParameterizedTest
  @ValueSource(strings = { "jira", "rtc" })
  void convertsExportWithTheSystemsBuilders(final String systemType) throws Exception {
    final Workflow workflow = ExportFixture.convert(systemType);

    assertEquals(Workflow.VERSION, workflow.getVersion());
    final WorkflowProcess process = workflow.getProcesses().iterator().next();
    assertEquals(List.of("Write specification", "Specification", "Draft", "Done"),
        process.getElements().stream().map(WorkflowElement::getName).collect(Collectors.toList()));
    final List<WorkflowElement> scripts = process.getEnactmentElementsByType("enactmentscript");
    assertEquals("function helper() { return 42; }", scripts.get(0).getScriptContent());
    assertTrue(scripts.get(1).getScriptContent().contains("all_at_once activator triggered"));
    assertEquals("all_at_once", process.getEventContainers().get(0).getActivatorType());
    assertEquals("Task", process.getEventContainers().get(0).getEvents().get(0).getIssueType());

    final String xml = Workflow.convertToXmlString(workflow, false);
    final Workflow read = Workflow.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals(xml, Workflow.convertToXmlString(read, false));
  }

  @Test
  void exportWithoutProcessIsRejected() throws Exception {
    final byte[] zip = ExportFixture.zip(ProcessToWorkflowConverter.MODEL_PATH);

    final ConversionException e = assertThrows(ConversionException.class,
        () -> new ProcessToWorkflowConverter().convert("bob", new ByteArrayInputStream(zip), null, null));
    assertEquals("can not find Process.xml", e.getMessage());
  }
}
