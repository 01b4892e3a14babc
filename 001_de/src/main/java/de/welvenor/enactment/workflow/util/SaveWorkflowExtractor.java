/*
 * Adds SAVE instances: for each state element matching the requested type and state, it follows
 * that element's save associations to an associated element. It then keeps the associated
 * element's save associations that lead back to the same state element and carry enacted scripts.
 */
package de.welvenor.enactment.workflow.util;

import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;

import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;

class SaveWorkflowExtractor extends AbstractWorkflowExtractor {

    SaveWorkflowExtractor(WorkflowCache cache) {
	super(cache);
    }


    @Override
    void extract(Set<WorkflowInstance> result, WorkflowWorkproductType type, @CheckForNull WorkflowState previousState, WorkflowState currentState, @CheckForNull UUID workflowElementId) {
	for (WorkflowProcessElement saveStateElement : cache.getAllElements(type, currentState)) {
	    String saveState = cache.getAttributeValue(saveStateElement, "enactmentState"); //$NON-NLS-1$

	    // The state element's parent is the workproduct. Elements whose parent fails
	    // isValidWorkproduct or has no enactmentWorkItemType are skipped.
	    WorkflowProcessElement workproduct = saveStateElement.getParent();
	    if (!isValidWorkproduct(workproduct, workflowElementId))
		continue;
	    WorkflowProcess process = cache.getProcess(workproduct);
	    String workproductTypeValue = cache.getAttributeValue(workproduct, "enactmentWorkItemType"); //$NON-NLS-1$
	    if (workproductTypeValue == null)
		continue;
	    WorkflowWorkproductType workproductType = new WorkflowWorkproductType(workproductTypeValue);

	    Set<WorkflowProcessElementAssociation> associations = cache.getSaveAssociations(saveStateElement);
	    for (WorkflowProcessElementAssociation association : associations) {
		WorkflowProcessElement associatedElement = association.getTarget();
		Set<WorkflowProcessElementAssociation> saveAssociations = cache.getSaveAssociations(associatedElement);
		for (WorkflowProcessElementAssociation saveAssociation : saveAssociations) {
		    // Only associations that return to this state element count, so an element reached
		    // from several state elements yields one instance per state element it links back to.
		    if (!isBackAssociation(saveStateElement, saveAssociation))
			continue;

		    WorkflowInstance instance = new WorkflowInstance(WorkflowInstance.Type.SAVE, process, associatedElement, workproductType);
		    // A save matches any previous state, so the previous slot of the order becomes ANY.
		    // The current state is taken from the element's own enactmentState value, not from the
		    // requested state, which may have matched through "any" or a group.
		    instance.setPreviousState(WorkflowState.ANY);
		    instance.setScriptAsssociation(saveAssociation);
		    instance.setCurrentState(new WorkflowState(saveState));
		    instance.setCurrentStateElement(saveStateElement);
		    instance.setWorkproductElement(workproduct);

		    result.add(instance);

		}

	    }
	}

    }

}
