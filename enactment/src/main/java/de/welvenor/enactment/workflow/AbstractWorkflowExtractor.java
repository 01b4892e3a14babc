/*
 * Gives workflow extractors a shared `WorkflowCache` and the tests they use on states and
 * associations. Subclasses add matching `WorkflowInstance` objects to the caller's result set in
 * `extract`.
 */
package de.welvenor.enactment.workflow;

import static de.welvenor.enactment.message.Constants.Workflow.ATTRIBUTE_GENERIC_KEY;

import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowScriptElement;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;

abstract class AbstractWorkflowExtractor {

    protected final WorkflowCache cache;

    protected AbstractWorkflowExtractor(WorkflowCache cache) {
        this.cache = cache;
    }

    abstract void extract(Set<WorkflowInstance> result, WorkflowQuery query);

    /**
     * An association counts as leading back only when it targets this exact state element, by
     * `equals`, and also carries at least one script.
     */
    protected final boolean isBackAssociation(WorkflowProcessElement stateElement, WorkflowProcessElementAssociation association) {
        if (!stateElement.equals(association.getTarget())) {
            return false;
        }
        return isScriptedAssociation(association);
    }

    protected final boolean isScriptedAssociation(WorkflowProcessElementAssociation association) {
        List<WorkflowScriptElement> scripts = association.getScripts();
        // Both a null script list and an empty one count as unscripted.
        return scripts != null && !scripts.isEmpty();
    }

    /**
     * A null workproduct always fails. A matching ID passes without reading attributes. A null
     * query element ID never matches an ID, so such a query accepts only generic workproducts.
     */
    protected final boolean isValidWorkproduct(@CheckForNull WorkflowProcessElement workproduct, @CheckForNull UUID workflowElementId) {
        if (workproduct == null) {
            return false;
        }
        UUID id = workproduct.getId();
        if ((id != null) && id.equals(workflowElementId)) {
            return true;
        }
        String value = cache.getAttributeValue(workproduct, ATTRIBUTE_GENERIC_KEY);
        return "true".equalsIgnoreCase(value);
    }

}
