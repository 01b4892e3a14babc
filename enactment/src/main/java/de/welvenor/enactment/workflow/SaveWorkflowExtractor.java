/*
 * Finds save workflows. Each candidate state element of the queried type and state must belong to
 * a valid, typed workproduct. From that state, the code follows each save association to its
 * target, then looks for a scripted save association on that target that points back to the same
 * state. Every such round trip yields one SAVE instance, whose previous state is the `ANY`
 * wildcard and whose current state is the state element's own value. For example, state S saves to
 * activity A, and A has a scripted save association back to S: that gives one instance for A.
 */
package de.welvenor.enactment.workflow;

import static de.welvenor.enactment.message.Constants.Workflow.ATTRIBUTE_STATE_KEY;
import static de.welvenor.enactment.message.Constants.Workflow.ATTRIBUTE_TYPE_KEY;

import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;

import java.util.Set;

class SaveWorkflowExtractor extends AbstractWorkflowExtractor {

    SaveWorkflowExtractor(WorkflowCache cache) {
        super(cache);
    }

    @Override
    void extract(Set<WorkflowInstance> result, WorkflowQuery query) {
        for (WorkflowProcessElement saveStateElement : cache.getAllElements(query.getType(), query.getCurrentState())) {
            // This is the state element's own attribute, so the instance's current state comes
            // from the model, not from the query.
            String saveState = cache.getAttributeValue(saveStateElement, ATTRIBUTE_STATE_KEY);

            WorkflowProcessElement workproduct = saveStateElement.getParent();
            if (!isValidWorkproduct(workproduct, query.getElementId())) {
                continue;
            }

            WorkflowProcess process = cache.getProcess(workproduct);
            String workproductTypeValue = cache.getAttributeValue(workproduct, ATTRIBUTE_TYPE_KEY);
            // Workproducts without a type attribute cannot produce an instance and are skipped.
            if (workproductTypeValue == null) {
                continue;
            }
            WorkflowWorkproductType workproductType = new WorkflowWorkproductType(workproductTypeValue);

            Set<WorkflowProcessElementAssociation> associations = cache.getSaveAssociations(saveStateElement);
            for (WorkflowProcessElementAssociation association : associations) {
                WorkflowProcessElement associatedElement = association.getTarget();
                Set<WorkflowProcessElementAssociation> saveAssociations = cache.getSaveAssociations(associatedElement);
                for (WorkflowProcessElementAssociation saveAssociation : saveAssociations) {
                    // Only associations that return to this state element and carry scripts
                    // produce instances. Each one produces a separate instance.
                    if (!isBackAssociation(saveStateElement, saveAssociation)) {
                        continue;
                    }

                    WorkflowInstance instance = new WorkflowInstance(WorkflowInstance.Type.SAVE, process, associatedElement, workproductType);
                    instance.setPreviousState(WorkflowState.ANY);
                    instance.setScriptAssociation(saveAssociation);
                    instance.setCurrentState(new WorkflowState(saveState));
                    instance.setCurrentStateElement(saveStateElement);
                    instance.setWorkproductElement(workproduct);
                    result.add(instance);
                }
            }
        }
    }

}
