/*
 * Links each activator to a script element. If the activator already augments an element of
 * subtype SCRIPT, nothing changes. Otherwise one generated script per activator subtype is
 * created, cached in the caller's map, appended to enactmentElements and shared by later
 * activators of that subtype. Activator and script are then tied by two AUGMENTS associations, and
 * the one from the script is marked inverted.
 */
package de.welvenor.enactment.workflow.element;

import de.welvenor.enactment.workflow.WorkflowConstants.AssociationSubType;
import de.welvenor.enactment.workflow.WorkflowConstants.AssociationType;
import de.welvenor.enactment.workflow.WorkflowConstants.AttributeKey;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentScriptSubtype;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentType;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptElementBuilder implements ElementBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptElementBuilder.class);

    /**
     * Cache keys are this prefix, "::" and the activator subtype, so activators of one subtype
     * share one script; a null subtype gives the suffix "null", which every subtype-less activator
     * then shares.
     */
    public static final String GENERATED_SCRIPT_PREFIX = "gen_activator_script";
    private final String script;

    public ScriptElementBuilder(String script) {
        this.script = script;
    }

    @Override
    public void buildElements(WorkflowElement activator,
                              List<WorkflowElement> processElements,
                              List<WorkflowElement> enactmentElements,
                              Map<String,WorkflowElement> createdElementsCache) {
        // Only the activator's own associations are searched, so a script linked from the process
        // model takes precedence and nothing is created or linked.
        WorkflowElement associatedScript = getAssociatedScriptFromProcess(activator);
        if (associatedScript != null) {
            return;
        }

        // Activator has no script of its own: use one generated script element per activator subtype
        String typedScriptKey = GENERATED_SCRIPT_PREFIX + "::" + activator.getSubtype();
        WorkflowElement scriptElement = createdElementsCache.get(typedScriptKey);
        if (scriptElement == null) { // if a script element hasn't been created for this activator subtype yet, create one
            // The key is the sum of both sizes taken before the new script is added, e.g. 4
            // enactment elements and 2 cache entries give "6"; the cache size counts every entry
            // in the map, not only generated scripts.
            String sortKey = createSortKey(enactmentElements.size(), createdElementsCache.size());
            // Name and URI come from the first activator of this subtype that reaches here; later
            // activators reuse the element unchanged.
            scriptElement = createScript(activator.getName(), activator.getUri(), sortKey);
            LOGGER.debug("Creating new script element for " + activator.getName() + " [" + activator.getSubtype() +"].");
            createdElementsCache.put(typedScriptKey, scriptElement);
            enactmentElements.add(scriptElement);
        }

        // Link activator and script to each other via augmentation associations
        addAssociation(activator, scriptElement, false);
        // The forward link added just above makes a repeat call for the same activator return
        // early at the top, since its target has subtype SCRIPT; reverse links accumulate on the
        // shared script, one per activator.
        addAssociation(scriptElement, activator, true);
    }

    private String createSortKey(int enactmentElementCount, int createdElementCount) {
        return Integer.toString(enactmentElementCount + createdElementCount);
    }

    /**
     * Each new element gets a fresh random id and the activator name plus "_script", e.g. "Review"
     * becomes "Review_script"; the sort key is stored under both SORT_KEY and DEPTH_FIRST_ORDER.
     */
    private WorkflowElement createScript(String name, URI uri, String sortKey) {
        WorkflowElement scriptElement = new WorkflowElement();

        scriptElement.setScriptContent(script);
        scriptElement.setType(EnactmentType.SCRIPT);
        scriptElement.setSubtype(EnactmentScriptSubtype.SCRIPT);
        scriptElement.setId(UUID.randomUUID());
        scriptElement.setUri(uri);
        scriptElement.setName(name + "_script");
        List<WorkflowAttribute> attributes = new ArrayList<>();
        attributes.add(new WorkflowAttribute(AttributeKey.SORT_KEY, sortKey));
        attributes.add(new WorkflowAttribute(AttributeKey.DEPTH_FIRST_ORDER, sortKey));
        scriptElement.setAttributes(attributes);
        return scriptElement;
    }

    /**
     * Starts a list when the element has none and stores it back through setAssociations, so the
     * first association on a fresh element is kept.
     */
    private void addAssociation(WorkflowElement source, WorkflowElement target, boolean inverted) {
        List<WorkflowElementAssociation> associations = source.getAssociations();
        if (associations == null) {
            associations = new ArrayList<>();
        }
        WorkflowElementAssociation activatorScriptAssociation = new WorkflowElementAssociation();
        activatorScriptAssociation.setSource(source);
        activatorScriptAssociation.setTarget(target);
        activatorScriptAssociation.setId(UUID.randomUUID());
        activatorScriptAssociation.setType(AssociationType.ENACTMENT);
        activatorScriptAssociation.setSubtype(AssociationSubType.AUGMENTS);
        activatorScriptAssociation.setInverted(inverted);
        associations.add(activatorScriptAssociation);
        source.setAssociations(associations);
    }

    /**
     * Returns the first AUGMENTS association target whose subtype is SCRIPT; association type and
     * inverted flag are not checked, and null subtypes or targets are skipped.
     */
    @CheckForNull
    private WorkflowElement getAssociatedScriptFromProcess(WorkflowElement activator) {
        List<WorkflowElementAssociation> associations = activator.getAssociations();
        if(associations != null) {
            for (WorkflowElementAssociation association : associations) {
                String subtype = association.getSubtype();
                if (subtype != null && subtype.equals(AssociationSubType.AUGMENTS)) {
                    WorkflowElement target = association.getTarget();
                    if (target != null) {
                        String targetSubtype = target.getSubtype();
                        if (targetSubtype != null && targetSubtype.equals(EnactmentScriptSubtype.SCRIPT)) {
                            return target;
                        }
                    }
                }
            }
        }
        return null;
    }
}
