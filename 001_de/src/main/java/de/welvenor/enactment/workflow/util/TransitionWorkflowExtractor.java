/*
 * Adds TRANSITION instances, which need both a previous and a current state. From each
 * current-state element it follows script associations to an associated element, then that
 * element's activity associations to candidate previous-state elements of the same workproduct.
 * For each match it emits one instance per script association of the associated element that leads
 * back to the current-state element with enacted scripts.
 */
package de.welvenor.enactment.workflow.util;

import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;

import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;

class TransitionWorkflowExtractor extends AbstractWorkflowExtractor {

    TransitionWorkflowExtractor(WorkflowCache cache) {
	super(cache);
    }


    @Override
    void extract(Set<WorkflowInstance> result, WorkflowWorkproductType type, @CheckForNull WorkflowState previousState, WorkflowState currentState, @CheckForNull UUID workflowElementId) {

	// No transition can be matched without a previous state, so nothing is added and only save
	// instances reach the result.
	if (previousState == null)
	    return; // no transitions without state;

	for (WorkflowProcessElement currentStateElement : cache.getAllElements(type, currentState)) {
	    String currentStateValue = cache.getAttributeValue(currentStateElement, "enactmentState"); //$NON-NLS-1$

	    WorkflowProcessElement workproduct = currentStateElement.getParent();
	    if (!isValidWorkproduct(workproduct, workflowElementId))
		continue;
	    WorkflowProcess process = cache.getProcess(workproduct);
	    String workproductTypeValue = cache.getAttributeValue(workproduct, "enactmentWorkItemType"); //$NON-NLS-1$
	    if (workproductTypeValue == null)
		continue;
	    WorkflowWorkproductType workproductType = new WorkflowWorkproductType(workproductTypeValue);

	    // Script associations are looked up under the current-state element's id plus the script
	    // association type.
	    Set<WorkflowProcessElementAssociation> associations = cache.getScriptAssociations(currentStateElement);
	    for (WorkflowProcessElementAssociation association : associations) {
		WorkflowProcessElement associatedElement = association.getTarget();
		Set<WorkflowProcessElementAssociation> activityAssociations = cache.getActivityAssociations(associatedElement);
		for (WorkflowProcessElementAssociation activityAssociation : activityAssociations) {
		    WorkflowProcessElement previousStateElement = activityAssociation.getTarget();
		    // Candidates whose state doesn't fit the requested previous state, or that belong to
		    // another workproduct, are skipped.
		    if (!isPreviousState(workproduct, previousStateElement, previousState))
			continue;
		    // The instance records the candidate's actual state value, so a match through "any" or
		    // a group still stores the concrete name.
		    String previousStateValue = cache.getAttributeValue(previousStateElement, "enactmentState"); //$NON-NLS-1$

		    // set workflow associations
		    Set<WorkflowProcessElementAssociation> scriptAssociations = cache.getScriptAssociations(associatedElement);
		    // One instance is created per qualifying back association, so a single activity
		    // association can produce several instances.
		    for (WorkflowProcessElementAssociation scriptAssociation : scriptAssociations) {
			if (!isBackAssociation(currentStateElement, scriptAssociation))
			    continue;

			WorkflowInstance instance = new WorkflowInstance(WorkflowInstance.Type.TRANSITION, process, associatedElement, workproductType);
			instance.setActivityAsssociation(activityAssociation);
			instance.setPreviousState(new WorkflowState(previousStateValue));
			instance.setPreviousStateElement(previousStateElement);
			instance.setScriptAsssociation(scriptAssociation);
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
     * A candidate matches when its enactmentState equals the requested name, is the wildcard
     * "any", or is one of the requested state's groups. For example, a requested state "done" with
     * group "closed" accepts a candidate in "closed". The candidate must also have the same parent
     * workproduct.
     */
    private boolean isPreviousState(WorkflowProcessElement workproduct, WorkflowProcessElement inputStateElement, WorkflowState previousState) {
	String state = cache.getAttributeValue(inputStateElement, "enactmentState"); //$NON-NLS-1$
	String stateName = previousState.getName();
	Set<String> groups = previousState.getGroups();
	if (stateName.equals(state) || "any".equals(state) || groups.contains(state)) { //$NON-NLS-1$
	    return workproduct.equals(inputStateElement.getParent());
	}

	return false;
    }

}
