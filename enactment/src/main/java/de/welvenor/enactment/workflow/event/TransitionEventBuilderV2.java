/*
 * Builds exactly one SAVE event per call, taking issue type, start and end states, group flags and
 * process binding from the activator's attributes alone. The enacted element is only recorded as
 * the event's enacted, and optionally bound, element.
 */
package de.welvenor.enactment.workflow.event;

import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeKey;
import de.welvenor.enactment.workflow.WorkflowInstance;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TransitionEventBuilderV2 implements EventBuilder {
    @Override
    public List<WorkflowEvent> buildEvents(WorkflowElement enactedElement, WorkflowElement activator) {
        Map<String, String> attributes = WorkflowAttribute.toMap(activator.getAttributes());

        WorkflowEvent event = new WorkflowEvent();
        event.setActivator(activator);
        event.setEnactedProcessElement(enactedElement);

        // Binding is opt-in: a missing PROCESS_BOUND or any value other than "true" in some letter
        // case leaves the bound element unset.
        boolean isProcessBound = Boolean.parseBoolean(attributes.get(EnactmentAttributeKey.PROCESS_BOUND));
        if (isProcessBound) {
            event.setBoundProcessElement(enactedElement);
        }

        event.setIssueType(attributes.get(EnactmentAttributeKey.TYPE));
        event.setStartState(attributes.get(EnactmentAttributeKey.START_STATE));
        event.setEndState(attributes.get(EnactmentAttributeKey.END_STATE));
        event.setStartStateGroup(Boolean.parseBoolean(attributes.get(EnactmentAttributeKey.IS_START_GROUP)));
        event.setEndStateGroup(Boolean.parseBoolean(attributes.get(EnactmentAttributeKey.IS_END_GROUP)));
        event.setOperationType(WorkflowInstance.OperationType.SAVE.toString());

        // The returned singleton list cannot be added to, unlike the lists from the other
        // builders.
        return Collections.singletonList(event);
    }
}
