package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.converter.metamodel.MetaModell;
import de.welvenor.enactment.converter.util.StagesUuidConverter;
import de.welvenor.enactment.workflow.WorkflowConstants;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowUserAssignment;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds one WorkflowElement for each modeled element in ALL_ELEMENTS, keyed by exportGuid. One
 * pass keeps the regular elements, the other the enactment elements (WorkflowConstants.ENACTMENT_TYPES).
 */
final class ElementExtractor extends AbstractXPathProcessor<Map<String, WorkflowElement>> {
	
	private static final StagesUuidConverter UUID_CONVERTER = new StagesUuidConverter();

	/** @return Map from export guid to WorkflowElement */
	static Map<String, WorkflowElement> extractElements(Node root, MetaModell model) throws XPathExpressionException {
		return new ElementExtractor(model, false).evaluate(root);
	}

	/** @return Map from export guid to the enactment elements, with their script code */
	static Map<String, WorkflowElement> extractEnactmentElements(Node root, MetaModell model) throws XPathExpressionException {
		return new ElementExtractor(model, true).evaluate(root);
	}

	/** map from exportGuid to workflow process element */
	private final Map<String, WorkflowElement> cache = new HashMap<>();
	private final MetaModell model;
	private final boolean enactment;

	private ElementExtractor(MetaModell model, boolean enactment) throws XPathExpressionException {
		super(ALL_ELEMENTS);
		this.model = model;
		this.enactment = enactment;
	}

	@Override
	protected Map<String, WorkflowElement> getResult() {
		return cache;
	}

	@Override
	protected void process(Element element) throws XPathExpressionException {
		WorkflowElement workflowElement = new WorkflowElement();
		// Lower-cased with Locale.US so the type lookup does not depend on the default locale;
		// "Activity" becomes "activity". Metamodel type keys therefore only match in lower case.
		String type = element.getNodeName().toLowerCase(Locale.US);
		workflowElement.setType(type);
		// Returning before cache.put leaves the element out of the result, and
		// ParentChildConnector then skips it too.
		// The enactment types are not part of the meta-model; each pass keeps its own kind.
		boolean enactmentType = WorkflowConstants.ENACTMENT_TYPES.contains(type);
		if (enactmentType != enactment) return;
		if (enactment == false && model.hasType(type) == false) return; // ignore all not modeled elements
		workflowElement.setId(UUID_CONVERTER.convertFromStages(getAttributeValue(element, "identity")));

		// A missing or malformed externalURL leaves the element without a URI.
		workflowElement.setUri(getUriAttributeValue(element, "externalURL"));

		workflowElement.setName(getAttributeValue(element, "name"));

		// The extracted attribute list comes first; the element's own XML attributes are appended
		// after it.
		List<WorkflowAttribute> attributes = AttributeExtractor.extract(element);
		toAttribute(element, "abbreviation", attributes);
		toAttribute(element, "elementChildrenSubtype", attributes);
		String elementSubtype = toAttribute(element, "elementSubtype", attributes);
		// A rejected subtype returns after its attributes were gathered but before anything is
		// cached.
		boolean modeled = enactment ? elementSubtype == null || WorkflowConstants.ENACTMENT_SUBTYPES.contains(elementSubtype)
				: model.hasType(type, elementSubtype);
		if (modeled == false) return; // ignore subtypes that are not modeled
		workflowElement.setSubtype(elementSubtype);
		if (enactment) workflowElement.setScriptContent(TextExtractor.extractScriptCode(element));

		String exportGuid = toAttribute(element, EXPORT_GUID, attributes);

		String sortKey = toAttribute(element, SORT_KEY, attributes);
		// Without a sort key, the count of elements cached so far is used: the first accepted
		// element gets "0", the third "2".
		if (sortKey == null) {
			attributes.add(new WorkflowAttribute(SORT_KEY, Integer.toString(cache.size()))); // add index
		}
		toAttribute(element, INDEX, attributes);
		toAttribute(element, PARENT_EXPORT_GUID, attributes);

		if (attributes.isEmpty() == false) workflowElement.setAttributes(attributes);

		List<WorkflowUserAssignment> assignments = UserAssignmentExtractor.extractUserAssignments(element);
		if (assignments.isEmpty() == false) workflowElement.setAssignments(assignments);

		// A repeated exportGuid replaces the element cached earlier.
		cache.put(exportGuid, workflowElement);
	}

}
