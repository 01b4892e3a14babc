/*
 * Precomputes lookups over a Workflow so extractors can query without walking the model:
 * attributes by element or association id, owning process by element id, associations by element
 * id plus association type, and state elements by a key built from workproduct type and state. It
 * is built only through load, which makes two passes over each process. The second pass reads
 * attributes stored by the first. After load, the package-visible methods only read the maps.
 */
package de.welvenor.enactment.workflow.util;

import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;

/**
 * Class for efficient retrieval of workflow elements which are linked by input
 * and output associations, if they have the same parent workflow element with a
 * certain type or state
 */
final class WorkflowCache {
    /**
     * Suffix used in association keys for getActivityAssociations, and through it
     * getSaveAssociations.
     */
    private final String activityAssociationType;

    /**
     * True for null, empty or whitespace-only text; "  " is blank, " a" is not.
     */
    private static boolean isBlank(CharSequence cs) {
	int strLen;
	if (cs == null || (strLen = cs.length()) == 0)
	    return true;

	for (int i = 0; i < strLen; i++)
	    if ((Character.isWhitespace(cs.charAt(i)) == false))
		return false;

	return true;
    }


    static WorkflowCache load(Workflow workflow, String activityAssociationType, String scriptAssociationType) {
	WorkflowCache cache = new WorkflowCache(workflow, activityAssociationType, scriptAssociationType);

	// cache process stuff

	Set<WorkflowProcess> processes = workflow.getProcesses();
	// A workflow without processes gives an empty cache. Its set and map lookups then return empty
	// results, while getProcess throws.
	if (processes == null)
	    return cache;

	// cache basic stuff in a single run
	for (WorkflowProcess process : processes) {
	    Set<WorkflowProcessElement> elements = process.getElements();
	    if (elements == null)
		continue;
	    for (WorkflowProcessElement element : elements) {
		cache.cacheAttributes(element);
		cache.cacheProcess(element, process);
		cache.cacheAssociations(element);
	    }
	    // A second loop is needed because cacheTypeState reads a child's cached attributes, and a
	    // child may come after its parent in the set. By now every element of this process has its
	    // attributes cached.
	    for (WorkflowProcessElement element : elements) {
		cache.cacheTypeState(element);
	    }

	}

	return cache;

    }

    /**
     * Key is the element UUID's string form followed directly by the association type, with no
     * separator.
     */
    private final Map<String, Set<WorkflowProcessElementAssociation>> associationCache = new HashMap<String, Set<WorkflowProcessElementAssociation>>();

    /**
     * Element and association attributes share this map, keyed by UUID. The asserts flag a reused
     * id only when assertions are enabled; otherwise the later map silently replaces the earlier
     * one.
     */
    private final Map<UUID, Map<String, String>> attributesCache = new HashMap<UUID, Map<String, String>>();

    private final Map<UUID, WorkflowProcess> processCache = new HashMap<UUID, WorkflowProcess>();

    private final String scriptAssociationType;

    /**
     * Keys come from constructTypeStateKey; values are the state child elements of artifact
     * workproducts.
     */
    private final Map<String, Set<WorkflowProcessElement>> typeStateCache = new HashMap<String, Set<WorkflowProcessElement>>();

    private final Workflow workflow;


    private WorkflowCache(Workflow workflow, String activityAssociationType, String scriptAssociationType) {
	this.workflow = workflow;
	this.activityAssociationType = activityAssociationType;
	this.scriptAssociationType = scriptAssociationType;
    }


    private void cacheAssociations(WorkflowProcessElement element) {
	List<WorkflowProcessElementAssociation> associations = element.getAssociations();
	if (associations == null)
	    return;

	UUID id = element.getId();
	for (WorkflowProcessElementAssociation association : associations) {
	    // This must match the key that getAssociations builds, or lookups return empty sets.
	    String key = id + association.getType();
	    Set<WorkflowProcessElementAssociation> set = associationCache.get(key);
	    if (set == null) {
		set = new HashSet<WorkflowProcessElementAssociation>();
		associationCache.put(key, set);
	    }

	    set.add(association);
	}
    }


    private void cacheAttributes(List<WorkflowProcessElementAssociation> associations) {
	if (associations == null)
	    return;

	for (WorkflowProcessElementAssociation association : associations) {
	    Map<String, String> map = WorkflowAttribute.toMap(association.getAttributes());

	    UUID associationId = association.getId();
	    Map<String, String> old = attributesCache.put(associationId, map);

	    assert old == null : "already cached attributes for association with id: " + associationId;
	}

    }


    private void cacheAttributes(WorkflowProcessElement element) {
	Map<String, String> map = WorkflowAttribute.toMap(element.getAttributes());

	UUID id = element.getId();
	Map<String, String> old = attributesCache.put(id, map);

	assert old == null : "already cached attributes for element with id: " + id;

	// cache association attributes
	cacheAttributes(element.getAssociations());
    }


    private void cacheProcess(WorkflowProcessElement element, WorkflowProcess process) {
	UUID id = element.getId();
	WorkflowProcess old = processCache.put(id, process);

	assert old == null : "already cached process for element with id: " + id;
    }


    private void cacheTypeState(WorkflowProcessElement element) {
	// Only "artifact" elements with a non-blank enactmentWorkItemType act as workproducts. Their
	// children with a non-blank enactmentState are indexed; other children are ignored.
	if (!"artifact".equals(element.getType())) //$NON-NLS-1$
	    return;

	Map<String, String> elementAttributes = getAttributes(element);
	String type = elementAttributes.get("enactmentWorkItemType"); //$NON-NLS-1$
	if (isBlank(type))
	    return;

	Set<WorkflowProcessElement> children = element.getChildren();
	if (children == null)
	    return;

	for (WorkflowProcessElement child : children) {
	    Map<String, String> childAttributes = getAttributes(child);

	    String state = childAttributes.get("enactmentState"); //$NON-NLS-1$
	    if (isBlank(state))
		continue;

	    // A child whose enactmentStateGroup is "true" (in any case) is stored under the group form
	    // of the key, so it is found only through a state's group names.
	    boolean isGroup = "true".equalsIgnoreCase(childAttributes.get("enactmentStateGroup")); //$NON-NLS-1$
	    putElement(child, type, state, isGroup);
	}

    }


    /**
     * Examples: type "bug" and state "open" give "bug_open"; as a group they give
     * "bug_::group::open". State "any" never gets the group marker, so both forms give "bug_any".
     */
    private String constructTypeStateKey(String workproductType, String stateIdentifier, boolean group) {
	StringBuilder sb = new StringBuilder();
	sb.append(workproductType);
	sb.append('_');
	if (!"any".equals(stateIdentifier)) { //$NON-NLS-1$
	    if (group)
		sb.append("::group::"); //$NON-NLS-1$
	}
	sb.append(stateIdentifier);

	return sb.toString();
    }


    Set<WorkflowProcessElementAssociation> getActivityAssociations(@CheckForNull WorkflowProcessElement element) {
	return getAssociations(element, activityAssociationType);
    }


    Set<WorkflowProcessElement> getAllElements(WorkflowWorkproductType type, WorkflowState state) {
	Set<WorkflowProcessElement> result = new HashSet<WorkflowProcessElement>();

	// Each of the concrete type and the wildcard "any" is combined with the concrete state, "any"
	// and every group name. For type bug and state open with group active, the keys are bug_open,
	// bug_any, bug_::group::active, any_open, any_any and any_::group::active.
	for (String t : new String[] { type.getName(), "any" }) { //$NON-NLS-1$
	    for (String s : new String[] { state.getName(), "any" }) { //$NON-NLS-1$
		Set<WorkflowProcessElement> elements = getElements(t, s, false);
		result.addAll(elements);
	    }
	    for (String s : state.getGroups()) {
		Set<WorkflowProcessElement> elements = getElements(t, s, true);
		result.addAll(elements);
	    }
	}

	return result;
    }


    private Set<WorkflowProcessElementAssociation> getAssociations(@CheckForNull WorkflowProcessElement element, String associationType) {

	if (element == null)
	    return Collections.emptySet();

	// Same key format as cacheAssociations. The cached set itself is returned, not a copy.
	String key = element.getId() + associationType;
	Set<WorkflowProcessElementAssociation> associations = associationCache.get(key);
	if (associations == null)
	    return Collections.emptySet();

	return associations;
    }


    Map<String, String> getAttributes(@CheckForNull WorkflowProcessElement element) {

	if (element == null)
	    return Collections.emptyMap();

	UUID id = element.getId();
	Map<String, String> attributes = attributesCache.get(id);
	if (attributes == null)
	    return Collections.emptyMap();

	return attributes;
    }


    Map<String, String> getAttributes(@CheckForNull WorkflowProcessElementAssociation association) {
	if (association == null)
	    return Collections.emptyMap();
	UUID id = association.getId();

	Map<String, String> attributes = attributesCache.get(id);
	if (attributes == null)
	    return Collections.emptyMap();

	return attributes;
    }


    @CheckForNull
    String getAttributeValue(@CheckForNull WorkflowProcessElement element, String key) {
	if (element == null)
	    return null;

	Map<String, String> attributes = getAttributes(element);
	return attributes.get(key);
    }


    @CheckForNull
    String getAttributeValue(@CheckForNull WorkflowProcessElementAssociation association, String key) {
	if (association == null)
	    return null;

	Map<String, String> attributes = getAttributes(association);
	return attributes.get(key);
    }


    private Set<WorkflowProcessElement> getElements(String workproductType, String stateIdent, boolean group) {
	String key = constructTypeStateKey(workproductType, stateIdent, group);
	Set<WorkflowProcessElement> result = typeStateCache.get(key);
	if (result == null)
	    return Collections.emptySet();

	// A copy is returned, so callers that change the result leave the cache unchanged.
	return new HashSet<WorkflowProcessElement>(result);
    }


    WorkflowProcess getProcess(WorkflowProcessElement element) {
	UUID id = element.getId();
	WorkflowProcess process = processCache.get(id);
	// Unlike the other lookups, this one fails instead of returning empty: an element not seen by
	// load raises IllegalArgumentException.
	if (process == null)
	    throw new IllegalArgumentException("no process for element with id: " + id);
	return process;
    }


    Set<WorkflowProcessElementAssociation> getSaveAssociations(@CheckForNull WorkflowProcessElement element) {
	// Save associations use the activity association type, so this returns the same set as
	// getActivityAssociations.
	return getActivityAssociations(element);
    }


    Set<WorkflowProcessElementAssociation> getScriptAssociations(@CheckForNull WorkflowProcessElement element) {
	return getAssociations(element, scriptAssociationType);
    }


    Workflow getWorkflow() {
	return workflow;
    }


    /**
     * Creates the set for a new key on first use. Adding the same element twice has no effect.
     */
    private void putElement(WorkflowProcessElement element, String type, String stateIdent, boolean group) {
	String key = constructTypeStateKey(type, stateIdent, group);
	Set<WorkflowProcessElement> elements = typeStateCache.get(key);
	if (elements == null) {
	    elements = new HashSet<WorkflowProcessElement>();
	    typeStateCache.put(key, elements);
	}

	elements.add(element);
    }

}
