package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Second pass after ElementExtractor. It links each cached element to its parent by changing the
 * given elements; the result is only this instance.
 */
final class ParentChildConnector extends AbstractXPathProcessor<Object> {
	
	public static void connectParents(Node root, Map<String, WorkflowElement> elements) throws XPathExpressionException {
		new ParentChildConnector(elements).evaluate(root);
	}

	private final Map<String, WorkflowElement> elements;
	private final Map<String, WorkflowElement> rootElements = new HashMap<>();

	private ParentChildConnector(Map<String, WorkflowElement> elements) throws XPathExpressionException {
		super(ALL_ELEMENTS);
		this.elements = elements;
		// Roots are elements whose INDEX is "1". Only one root is kept per type, so if several
		// share a type, only one of them remains.
		for (WorkflowElement element: elements.values()) {
			if (isRootElement(element)) {
				rootElements.put(element.getType(), element);
			}
		}
	}

	@Override
	protected Object getResult() {
		return this;
	}

	/** check whether element is a root element, i.e. has index "1" */
	static boolean isRootElement(WorkflowElement element) {
		return "1".equals(getWorkflowAttributeValue(element, INDEX));
	}

	@Override
	protected void process(Element element) throws XPathExpressionException {
		String key = getAttributeValue(element, EXPORT_GUID);
		WorkflowElement child = elements.get(key);
		// Elements that ElementExtractor did not cache are skipped here as well.
		if (child == null) return; // ignore unmodeled elements
		String parentKey = getAttributeValue(element, PARENT_EXPORT_GUID);
		WorkflowElement parent = elements.get(parentKey);
		// If the parent is missing or not modeled, a root stays without a parent, and any other
		// element attaches to the root of its own type, or stays without a parent when its type
		// has no root.
		if (parent == null) {
			if (isRootElement(child)) return;
			parent = rootElements.get(child.getType());
			if (parent == null) return;
		}
		child.setParent(parent);
		List<WorkflowElement> children = parent.getChildren();
		// The children list is created on first use, so elements without children keep null.
		if (children == null) {
			children = new ArrayList<>();
			parent.setChildren(children);
		}
		children.add(child);
	}

}
