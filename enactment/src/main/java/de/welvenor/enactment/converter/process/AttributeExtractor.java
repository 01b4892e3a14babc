/*
 * Turns the attributes/attribute children of a node into WorkflowAttribute entries keyed by each
 * child's ident attribute, skipping children without a value. A fresh instance per extract call
 * keeps the list from carrying over between nodes.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class AttributeExtractor extends AbstractXPathProcessor<List<WorkflowAttribute>> {
	
	private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();

	static List<WorkflowAttribute> extract(Node root) throws XPathExpressionException {
		return new AttributeExtractor().evaluate(root);
	}

	/** extracted attributes */
	private final List<WorkflowAttribute> attributes = new ArrayList<>();

	private AttributeExtractor() throws XPathExpressionException {
		super("attributes/attribute");
	}

	@Override
	protected List<WorkflowAttribute> getResult() {
		return attributes;
	}

	@Override
	protected void process(Element element) throws XPathExpressionException {
		String key = getAttributeValue(element, "ident");
		String value = TextExtractor.extractAttributeValue(element);
		// A child without an extracted value adds no entry.
		if (value == null) return;
		switch (key) {
		// values of these attributes are stored Base64 encoded
		case "enactmentDescription":
		case "enactmentJsonAttributes":
			// Encodes the UTF-8 bytes, so a value "Hi" (bytes 0x48 0x69) is stored as "SGk=".
			attributes.add(new WorkflowAttribute(key, BASE64_ENCODER.encodeToString(value.getBytes(StandardCharsets.UTF_8))));
			break;
		default:
			attributes.add(new WorkflowAttribute(key, value));
			break;
		}
	}

}
