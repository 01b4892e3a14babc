/*
 * Turns the association nodes of an export into association objects between already-converted
 * elements, keeping only those the meta model allows. For each selected node, `process` looks up
 * the source and target in the shared `elements` map and builds the association. It then checks
 * the type against the model, attaches the association to its source element and records it in
 * `cache` under its export GUID. `associateElements` is the only way to run it, and each call uses
 * a fresh instance, so `cache` never carries over between evaluations.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.converter.metamodel.MetaModell;
import de.welvenor.enactment.converter.util.StagesUuidConverter;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The AssociationConnector attaches the associations allowed by the meta model
 * to their source elements and returns these associations by their export GUIDs.
 */
final class AssociationConnector extends AbstractXPathProcessor<Map<String, WorkflowElementAssociation>> {

    /**
     * A single converter is shared by every instance because it is held in a static field.
     */
    private final static StagesUuidConverter UUID_CONVERTER = new StagesUuidConverter();

    /**
     * Builds a processor over the given element lookup and meta model, then evaluates it against
     * the node. The returned map is the processor's own `cache`, keyed by export GUID.
     */
    static Map<String, WorkflowElementAssociation> associateElements(Node node, Map<String, WorkflowElement> elements, MetaModell model) throws XPathExpressionException {
        return new AssociationConnector(elements, model).evaluate(node);
    }

    /**
     * Holds one entry per export GUID. If two allowed associations share a GUID, both are still
     * appended to their sources, but only the later one stays in this map.
     */
    private final Map<String, WorkflowElementAssociation> cache = new HashMap<String, WorkflowElementAssociation>();
    private final Map<String, WorkflowElement> elements;
    private final MetaModell model;

    private AssociationConnector(Map<String, WorkflowElement> elements, MetaModell model) throws XPathExpressionException {
        // Selects every association child except those of type `_enactmentScript`.
        super("associations/association[not(@type = '_enactmentScript')]");
        this.elements = elements;
        this.model = model;
    }

    @Override
    protected Map<String, WorkflowElementAssociation> getResult() {
        return cache;
    }

    @Override
    protected void process(Element element) throws XPathExpressionException {
        // An association whose source GUID is not in `elements` is dropped silently, before any
        // object is built.
        String sourceKey = getAttributeValue(element, "sourceElementGuid");
        WorkflowElement source = elements.get(sourceKey);
        if (source == null) {
            return;
        }

        String targetKey = getAttributeValue(element, "targetElementGuid");
        WorkflowElement target = elements.get(targetKey);
        // The same applies to an unknown target, so only associations between two known elements
        // go on.
        if (target == null) {
            return;
        }

        WorkflowElementAssociation association = new WorkflowElementAssociation();
        association.setSource(source);
        association.setTarget(target);

        // The association ID is derived from the `identity` attribute, not from the export GUID
        // used as the map key.
        association.setId(UUID_CONVERTER.convertFromStages(getAttributeValue(element, "identity")));

        association.setComment(TextExtractor.extractAssociationComment(element));

        association.setRole(getAttributeValue(element, "sourceElementRole"));

        String type = getAttributeValue(element, "type");
        association.setType(type);
        association.setSubtype(getAttributeValue(element, "subtype"));
        // The check comes after the fields are filled in but before anything is attached. A type
        // not allowed between these two element types leaves the association unattached and out of
        // `cache`.
        if (!model.hasAssociation(type, source.getType(), target.getType())) {
            return;
        }

        List<WorkflowAttribute> attributes = AttributeExtractor.extract(element);
        toAttribute(element, "enactmentActive", attributes);
        association.setAttributes(attributes);

        // The source's association list is created on first use, so sources without allowed
        // associations keep a null list.
        List<WorkflowElementAssociation> associations = source.getAssociations();
        if (associations == null) {
            associations = new ArrayList<WorkflowElementAssociation>();
            source.setAssociations(associations);
        }
        associations.add(association);

        // The sort key is appended to the same `attributes` list only after that list has been
        // passed to `setAttributes` and the association has been attached to its source.
        toAttribute(element, SORT_KEY, attributes);

        // Records the association under its export GUID, which is the key that later script
        // linking looks up.
        cache.put(getAttributeValue(element, EXPORT_GUID), association);
    }

}
