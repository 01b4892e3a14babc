/*
 * Builds one SAVE event for each pairing of an input and an output artifact state that share a
 * parent artifact, so the enacted element's change from input to output becomes a start and end
 * state. Input and output states come from INPUT and OUTPUT associations, are grouped by parent,
 * and every input of a parent is crossed with every output of that parent. The parent supplies
 * issue type and process binding as in the save builder; start and end states and their group
 * flags come from the paired states.
 */
package de.welvenor.enactment.workflow.event;

import de.welvenor.enactment.workflow.WorkflowConstants.ArtifactSubtype;
import de.welvenor.enactment.workflow.WorkflowConstants.AssociationType;
import de.welvenor.enactment.workflow.WorkflowConstants.ElementType;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeKeyV6;
import de.welvenor.enactment.workflow.WorkflowInstance;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TransitionEventBuilderV1 implements EventBuilder {
    /**
     * One input state paired with one output state of the same parent artifact; buildEvent reads
     * the fields directly.
     */
    private static class Transition {
        private final WorkflowElement parent;
        private final WorkflowElement before;
        private final WorkflowElement after;

        Transition(WorkflowElement parent, WorkflowElement before, WorkflowElement after) {
            this.parent = parent;
            this.before = before;
            this.after = after;
        }
    }

    /**
     * Crosses inputs and outputs per parent, e.g. parent A with inputs Open and InReview and
     * output Done gives two transitions, while a parent with only inputs or only outputs gives
     * none.
     */
    private List<Transition> getTransitions(WorkflowElement enactedElement) {
        List<Transition> permutedTransitions = new ArrayList<>();
        Map<WorkflowElement, List<WorkflowElement>> inputStatesByParent = getInputArtifactStatesByParent(enactedElement);
        Map<WorkflowElement, List<WorkflowElement>> outputStatesByParent = getOutputArtifactStatesByParent(enactedElement);

        // Only parents found among inputs are visited, so output-only parents are dropped;
        // groupingBy promises no map ordering, so event order across parents is not fixed, while
        // within a parent it follows association order.
        for (Map.Entry<WorkflowElement, List<WorkflowElement>> entry : inputStatesByParent.entrySet()) {
            WorkflowElement parent = entry.getKey();
            List<WorkflowElement> inputsWithSameParent = entry.getValue();
            List<WorkflowElement> outputsWithSameParent = outputStatesByParent.get(parent);
            if (outputsWithSameParent == null || inputsWithSameParent == null) {
                continue;
            }

            for (WorkflowElement inputState : inputsWithSameParent) {
                for (WorkflowElement outputState : outputsWithSameParent) {
                    permutedTransitions.add(new Transition(parent, inputState, outputState));
                }
            }
        }

        return permutedTransitions;
    }

    /**
     * Output states grouped by parent artifact, which are matched as map keys through the parent's
     * equals and hashCode; no associations gives an empty map.
     */
    private Map<WorkflowElement, List<WorkflowElement>> getOutputArtifactStatesByParent(WorkflowElement enactedElement) {
        List<WorkflowElementAssociation> associations = enactedElement.getAssociations();
        if (associations == null) {
            return Collections.emptyMap();
        }

        return associations.stream()
                .filter(assoc -> AssociationType.OUTPUT.equals(assoc.getType()))
                .map(WorkflowElementAssociation::getTarget)
                .filter(target -> ElementType.ARTIFACT.equals(target.getType()) && ArtifactSubtype.STATE.equals(target.getSubtype()))
                // states without a parent have no artifact to pair with, as in the save builder
                .filter(target -> target.getParent() != null)
                .collect(Collectors.groupingBy(WorkflowElement::getParent, Collectors.toList()));
    }

    /**
     * Same grouping for INPUT associations; a state linked twice appears twice and yields
     * duplicate transitions.
     */
    private Map<WorkflowElement, List<WorkflowElement>> getInputArtifactStatesByParent(WorkflowElement enactedElement) {
        List<WorkflowElementAssociation> associations = enactedElement.getAssociations();
        if (associations == null) {
            return Collections.emptyMap();
        }

        return associations.stream()
                .filter(assoc -> AssociationType.INPUT.equals(assoc.getType()))
                .map(WorkflowElementAssociation::getTarget)
                .filter(target -> ElementType.ARTIFACT.equals(target.getType()) && ArtifactSubtype.STATE.equals(target.getSubtype()))
                // states without a parent have no artifact to pair with, as in the save builder
                .filter(target -> target.getParent() != null)
                .collect(Collectors.groupingBy(WorkflowElement::getParent, Collectors.toList()));
    }

    /**
     * One event per transition, so an element with no input and output states sharing a parent
     * gets an empty list.
     */
    @Override
    public List<WorkflowEvent> buildEvents(WorkflowElement enactedElement, WorkflowElement activator) {
        ArrayList<WorkflowEvent> workflowEvents = new ArrayList<>();

        for (Transition transition : getTransitions(enactedElement)) {
            workflowEvents.add(buildEvent(transition, enactedElement, activator));
        }

        return workflowEvents;
    }

    private WorkflowEvent buildEvent(Transition transition, WorkflowElement enactedElement, WorkflowElement activator) {
        Map<String, String> parentAttributes = WorkflowAttribute.toMap(transition.parent.getAttributes());
        Map<String, String> beforeAttributes = WorkflowAttribute.toMap(transition.before.getAttributes());
        Map<String, String> afterAttributes = WorkflowAttribute.toMap(transition.after.getAttributes());

        WorkflowEvent event = new WorkflowEvent();

        event.setActivator(activator);
        event.setEnactedProcessElement(enactedElement);
        event.setIssueType(parentAttributes.get(EnactmentAttributeKeyV6.TYPE));
        // Same GENERIC rule as the save builder: the event is bound to the parent artifact unless
        // GENERIC parses as true.
        boolean isProcessBound = !Boolean.parseBoolean(parentAttributes.get(EnactmentAttributeKeyV6.GENERIC));
        if (isProcessBound) {
            event.setBoundProcessElement(transition.parent);
        }
        event.setOperationType(WorkflowInstance.OperationType.SAVE.toString());
        // A state linked both as input and as output pairs with itself, giving equal start and end
        // states.
        event.setStartState(beforeAttributes.get(EnactmentAttributeKeyV6.STATE));
        event.setEndState(afterAttributes.get(EnactmentAttributeKeyV6.STATE));
        event.setStartStateGroup(Boolean.parseBoolean(beforeAttributes.get(EnactmentAttributeKeyV6.IS_GROUP)));
        event.setEndStateGroup(Boolean.parseBoolean(afterAttributes.get(EnactmentAttributeKeyV6.IS_GROUP)));

        return event;
    }
}
