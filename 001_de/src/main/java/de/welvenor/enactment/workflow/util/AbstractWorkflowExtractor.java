/*
 * Base for the extractors that add workflow instances to a shared result set; each subclass
 * implements extract, and these helpers read attributes through the shared WorkflowCache. An
 * association counts as a back association to a state element when it targets that element,
 * carries at least one script and has enactmentActive set to true. A workproduct qualifies when
 * its id equals the requested element id or it is flagged as a generic type.
 */
package de.welvenor.enactment.workflow.util;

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


    /**
     * Implementations add to the caller's set instead of returning one, so several extractors can
     * fill the same set; previousState and workflowElementId may be null.
     */
    abstract void extract(Set<WorkflowInstance> result, WorkflowWorkproductType type, @CheckForNull WorkflowState previousState, WorkflowState currentState, @CheckForNull UUID workflowElementId);


    protected final boolean isBackAssociation(WorkflowProcessElement stateElement, WorkflowProcessElementAssociation association) {
	if (!stateElement.equals(association.getTarget()))
	    return false;

	return isScriptedAssociation(association);
    }


    protected final boolean isEnactedAssociation(WorkflowProcessElementAssociation association) {
	String value = cache.getAttributeValue(association, "enactmentActive");

	// The comparison ignores case, and a missing attribute gives null, which counts as false.
	return "true".equalsIgnoreCase(value); //$NON-NLS-1$
    }


    protected final boolean isScriptedAssociation(WorkflowProcessElementAssociation association) {
	List<WorkflowScriptElement> scripts = association.getScripts();
	if ((scripts == null) || scripts.isEmpty())
	    return false;

	// contains enacted element
	return isEnactedAssociation(association);
    }


    protected final boolean isValidWorkproduct(@CheckForNull WorkflowProcessElement workproduct, @CheckForNull UUID workflowElementId) { // $codepro.audit.disable booleanMethodIsTooLong
	if (workproduct == null)
	    return false;

	UUID id = workproduct.getId();
	// An id match wins even for non-generic workproducts; with a null workflowElementId,
	// UUID.equals returns false and only enactmentGenericType decides.
	if ((id != null) && id.equals(workflowElementId))
	    return true;

	String value = cache.getAttributeValue(workproduct, "enactmentGenericType"); //$NON-NLS-1$
	return "true".equalsIgnoreCase(value); //$NON-NLS-1$
    }

}
