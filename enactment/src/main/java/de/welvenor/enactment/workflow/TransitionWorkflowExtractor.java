/*
 * Finds transition workflows between a previous and a current state of one workproduct. The code
 * walks from each current state element, through its script associations, to an activity. From
 * that activity's activity associations it reaches candidate previous state elements. For each
 * previous state that matches the query, every scripted association from the activity back to the
 * current state yields one TRANSITION instance. With two matching previous states and one back
 * association, that gives two instances for the same activity.
 */
package de.welvenor.enactment.workflow;

import static de.welvenor.enactment.message.Constants.Workflow.ATTRIBUTE_STATE_KEY;
import static de.welvenor.enactment.message.Constants.Workflow.ATTRIBUTE_STATE_VALUE_ANY;
import static de.welvenor.enactment.message.Constants.Workflow.ATTRIBUTE_TYPE_KEY;

import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;

import java.util.Set;

class TransitionWorkflowExtractor extends AbstractWorkflowExtractor {

    TransitionWorkflowExtractor(WorkflowCache cache) {
        super(cache);
    }

    @Override
    void extract(Set<WorkflowInstance> result, WorkflowQuery query) {
        // A transition needs a state to come from, so a query without a previous state yields
        // nothing.
        WorkflowState previousState = query.getPreviousState();
        if (previousState == null) {
            return;
        }

        for (WorkflowProcessElement currentStateElement : cache.getAllElements(query.getType(), query.getCurrentState())) {
            // The current state value is read from the matched element rather than from the query.
            String currentStateValue = cache.getAttributeValue(currentStateElement, ATTRIBUTE_STATE_KEY);

            WorkflowProcessElement workproduct = currentStateElement.getParent();
            if (!isValidWorkproduct(workproduct, query.getElementId())) {
                continue;
            }

            WorkflowProcess process = cache.getProcess(workproduct);
            String workproductTypeValue = cache.getAttributeValue(workproduct, ATTRIBUTE_TYPE_KEY);
            if (workproductTypeValue == null) {
                continue;
            }
            WorkflowWorkproductType workproductType = new WorkflowWorkproductType(workproductTypeValue);

            Set<WorkflowProcessElementAssociation> associations = cache.getScriptAssociations(currentStateElement);
            for (WorkflowProcessElementAssociation association : associations) {
                WorkflowProcessElement associatedElement = association.getTarget();
                // These associations lead from the activity to its input states, which are the
                // candidates for the previous state.
                Set<WorkflowProcessElementAssociation> activityAssociations = cache.getActivityAssociations(associatedElement);
                for (WorkflowProcessElementAssociation activityAssociation : activityAssociations) {
                    // there may be multiple activities during a transition!
                    WorkflowProcessElement previousStateElement = activityAssociation.getTarget();
                    if (!isPreviousState(workproduct, previousStateElement, previousState)) {
                        continue;
                    }
                    // The recorded previous state is the element's own attribute, which may be
                    // `any` or a group name rather than the queried name.
                    String previousStateValue = cache.getAttributeValue(previousStateElement, ATTRIBUTE_STATE_KEY);

                    // The back association is searched among the activity's script associations,
                    // and its target must be the current state element.
                    Set<WorkflowProcessElementAssociation> scriptAssociations = cache.getScriptAssociations(associatedElement);
                    for (WorkflowProcessElementAssociation scriptAssociation : scriptAssociations) {
                        if (!isBackAssociation(currentStateElement, scriptAssociation)) {
                            continue;
                        }

                        WorkflowInstance instance = new WorkflowInstance(WorkflowInstance.Type.TRANSITION, process, associatedElement, workproductType);
                        instance.setActivityAssociation(activityAssociation);
                        instance.setPreviousState(new WorkflowState(previousStateValue));
                        instance.setPreviousStateElement(previousStateElement);
                        instance.setScriptAssociation(scriptAssociation);
                        instance.setCurrentState(new WorkflowState(currentStateValue));
                        instance.setCurrentStateElement(currentStateElement);
                        instance.setWorkproductElement(workproduct);
                        result.add(instance);
                    }
                }
            }
        }
    }

    /**
     * Accepts an input state when its state attribute equals the queried name, is the `any`
     * wildcard, or is one of the query's groups. For example, with name `draft` and groups
     * {`open`}, the values `draft`, `any` and `open` match but `closed` does not.
     */
    private boolean isPreviousState(WorkflowProcessElement workproduct, WorkflowProcessElement inputStateElement, WorkflowState previousState) {
        String state = cache.getAttributeValue(inputStateElement, ATTRIBUTE_STATE_KEY);
        String stateName = previousState.getName();
        Set<String> groups = previousState.getGroups();
        if (!stateName.equals(state) && !ATTRIBUTE_STATE_VALUE_ANY.equals(state) && !groups.contains(state)) {
            return false;
        }
        // Even a matching state is rejected when it belongs to a different workproduct, so
        // transitions never cross workproducts.
        return workproduct.equals(inputStateElement.getParent());
    }

}
