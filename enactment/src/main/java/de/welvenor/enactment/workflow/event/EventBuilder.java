/*
 * Declares one method turning an enacted element and its activator into a list of workflow events.
 */
package de.welvenor.enactment.workflow.event;

import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowEvent;

import java.util.List;

public interface EventBuilder {
    List<WorkflowEvent> buildEvents(WorkflowElement enactedElement, WorkflowElement activator);
}
