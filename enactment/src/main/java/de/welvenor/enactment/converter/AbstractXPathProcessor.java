/*
 * Compiles one XPath expression per instance and, in evaluate, runs it against a DOM node, passing
 * each element node it selects to the subclass's process and then returning the subclass's
 * getResult. Subclasses gather their state in process, so an instance carries results from one
 * evaluation into the next. Static helpers read key/value attributes from WorkflowElement objects,
 * and instance helpers read trimmed DOM attributes.
 */
package de.welvenor.enactment.converter;

import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractXPathProcessor<T> {
	
	/**
	 * Relative to the context node, selects the child elements of its elements child, leaving out
	 * Annotation and Resource, any element whose visible attribute is present and not 'true', and
	 * any element marked overlayBase='true'.
	 */
	public static final String ALL_ELEMENTS = "elements/*[not(self::Annotation) and not(self::Resource) and (not(@visible) or (@visible = 'true')) and not(@overlayBase = 'true')]";
	public static final String DEPTH_FIRST_ORDER = "depthFirstOrder";
	public static final String EXPORT_GUID = "exportGuid";
	public static final String INDEX = "indexModeNumber";
	public static final Set<String> INTERNAL_ATTRIBUTE_KEYS;
	public static final String PARENT_EXPORT_GUID = "parentExportGuid";
	public static final String SORT_KEY = "sortKeyNumber";
	static {
		Set<String> set = new HashSet<>();
		set.add(DEPTH_FIRST_ORDER);
		set.add(EXPORT_GUID);
		set.add(INDEX);
		set.add(PARENT_EXPORT_GUID);
		set.add(SORT_KEY);
		// Wrapped as unmodifiable, so callers cannot add or remove keys from the shared set.
		INTERNAL_ATTRIBUTE_KEYS = Collections.unmodifiableSet(set);
	}

	/** get workflow attribute value */
	@CheckForNull
	protected static String getWorkflowAttributeValue(WorkflowElement element, String attributeName) {
		List<WorkflowAttribute> list = element.getAttributes();
		// A null or empty attribute list gives the same null as a missing key.
		if (list == null || list.isEmpty()) return null;
		for (WorkflowAttribute attr: list) {
			// The first matching key wins if keys repeat, and attributeName must be non-null
			// because equals is called on it.
			if (attributeName.equals(attr.getKey())) return attr.getValue();
		}
		return null;
	}

	/** get workflow attribute value or fail if it is missing */
	protected static String getWorkflowAttributeValueNonNull(WorkflowElement element, String attributeName) {
		String value = getWorkflowAttributeValue(element, attributeName);
		// ConversionException is unchecked here, since no throws clause lists it.
		if (value == null) throw new ConversionException("element " + element.getId() + " does not have attribute with name " + attributeName);
		return value;
	}

	protected AbstractXPathProcessor(String expression) throws XPathExpressionException {
		// An invalid expression fails here, in the constructor, not later in evaluate.
		this.expression = XPathFactory.newInstance().newXPath().compile(expression);
	}

	public T evaluate(Node root) throws XPathExpressionException {
		NodeList nodeSet = (NodeList) expression.evaluate(root, XPathConstants.NODESET);
		int length = nodeSet.getLength();
		for (int i = 0; i < length; i++) {
			Node node = nodeSet.item(i);
			// Text, attribute and other non-element nodes in the set are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			process((Element)node);
		}
		return getResult();
	}
	
	/** get attribute value trimmed or null */
	@CheckForNull
	protected String getAttributeValue(Element element, String name) {
		// DOM getAttribute returns an empty string for a missing attribute; trimToNull maps that
		// and blank values to null, so "  abc " gives "abc" and "   " gives null.
		return StringUtils.trimToNull(element.getAttribute(name));
	}

	/** get attribute value as URI, or null when it is missing or malformed */
	@CheckForNull
	protected URI getUriAttributeValue(Element element, String name) {
		String value = getAttributeValue(element, name);
		if (value == null) return null;
		try {
			// URI.create throws IllegalArgumentException on bad syntax, so a value such as "a b"
			// yields null.
			return URI.create(value);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	protected abstract T getResult();

	protected abstract void process(Element element) throws XPathExpressionException;

	/** copy value trimmed or null to attributes */
	@CheckForNull
	protected String toAttribute(Element element, String key, List<WorkflowAttribute> attributes) {
		// Adds the entry only when the trimmed value is non-null, so the list must be mutable; the
		// value is returned so callers can also use it.
		String value = getAttributeValue(element, key);
		if (value != null) {
			attributes.add(new WorkflowAttribute(key, value));
		}
		return value;
	}

	private final XPathExpression expression;
}
