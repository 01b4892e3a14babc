/*
 * Builds one SAVE event per artifact state that the enacted element takes as input, ending in that
 * state from any start state. Input states are found through INPUT associations whose non-null
 * target is an ARTIFACT of subtype STATE. Each state's parent artifact supplies the issue type and
 * decides whether the event is bound to it, and states without a parent produce no event.
 */
package de.welvenor.enactment.workflow.event;

import de.welvenor.enactment.workflow.WorkflowConstants.ArtifactSubtype;
import de.welvenor.enactment.workflow.WorkflowConstants.AssociationType;
import de.welvenor.enactment.workflow.WorkflowConstants.ElementType;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeKeyV6;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeValueV6;
import de.welvenor.enactment.workflow.WorkflowInstance;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveEventBuilderV1 implements EventBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaveEventBuilderV1.class);

    /**
     * Keeps association order and duplicates, so a state linked twice as input yields two events;
     * no associations gives an empty list and no events.
     */
    private List<WorkflowElement> getInputArtifactStates(WorkflowElement enactedElement) {
        List<WorkflowElementAssociation> associations = enactedElement.getAssociations();

        if (associations == null) {
            return Collections.emptyList();
        }

        return associations.stream()
                .filter(assoc -> AssociationType.INPUT.equals(assoc.getType()))
                .map(WorkflowElementAssociation::getTarget)
                .filter(Objects::nonNull)
                .filter(target -> ElementType.ARTIFACT.equals(target.getType()) && ArtifactSubtype.STATE.equals(target.getSubtype()))
                .collect(Collectors.toList());
    }

    @Override
    public List<WorkflowEvent> buildEvents(WorkflowElement enactedElement, WorkflowElement activator) {
        List<WorkflowElement> elementInputArtifactStates = getInputArtifactStates(enactedElement);
        List<WorkflowEvent> events = new ArrayList<>();
        for (WorkflowElement state : elementInputArtifactStates) {
            WorkflowElement parent = state.getParent();
            // Without a parent there is no artifact to take the issue type from, so the state is
            // logged and skipped.
            if (parent == null) {
                LOGGER.error("Parent of " + state.getName() + " [" + state.getId() + "] is null");
                continue;
            }
            events.add(buildEvent(parent, state, enactedElement, activator));
        }

        return events;
    }

    private WorkflowEvent buildEvent(WorkflowElement parent, WorkflowElement state, WorkflowElement enactedElement, WorkflowElement activator) {
        Map<String, String> parentAttributes = WorkflowAttribute.toMap(parent.getAttributes());
        Map<String, String> stateAttributes = WorkflowAttribute.toMap(state.getAttributes());

        WorkflowEvent event = new WorkflowEvent();
        String issueType = parentAttributes.get(EnactmentAttributeKeyV6.TYPE);

        event.setActivator(activator);
        event.setEnactedProcessElement(enactedElement);
        event.setIssueType(issueType);

        // Boolean.parseBoolean makes a missing GENERIC or anything other than "true" in any letter
        // case bind the event to the parent; only a value such as "TRUE" leaves it unbound.
        boolean isProcessBound = !Boolean.parseBoolean(parentAttributes.get(EnactmentAttributeKeyV6.GENERIC));
        if (isProcessBound) {
            event.setBoundProcessElement(parent);
        }

        // An input state gives only the target, so the start is the ANY_STATE wildcard and the
        // start group flag is left unset.
        event.setStartState(EnactmentAttributeValueV6.ANY_STATE);
        event.setEndState(stateAttributes.get(EnactmentAttributeKeyV6.STATE));
        event.setOperationType(WorkflowInstance.OperationType.SAVE.toString());
        event.setEndStateGroup(Boolean.parseBoolean(stateAttributes.get(EnactmentAttributeKeyV6.IS_GROUP)));

        return event;
    }
}
