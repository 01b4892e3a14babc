/*
 * Reads the trimmed text content of an element selected by a relative query under a node,
 * returning null when the text is blank or nothing matched.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;

import javax.annotation.CheckForNull;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used to grab the value or string representation of elements containing only
 * raw text.
 */
final class TextExtractor extends AbstractXPathProcessor<String> {

	@CheckForNull
	static String extractAssociationComment(Node node) throws XPathExpressionException {
		return new TextExtractor("description").evaluate(node);
	}

	@CheckForNull
	static String extractAttributeValue(Node node) throws XPathExpressionException {
		// The * query selects any child element, so if several are processed, the last one
		// supplies the value.
		return new TextExtractor("*").evaluate(node);
	}

	@CheckForNull
	static String extractScriptCode(Node node) throws XPathExpressionException {
		return new TextExtractor("scriptcontent").evaluate(node);
	}

	private String value;

	private TextExtractor(String query) throws XPathExpressionException {
		super(query);
	}

	@Override
	protected String getResult() {
		// Whitespace-only text also yields null.
		return StringUtils.trimToNull(value);
	}

	@Override
	protected void process(Element element) throws XPathExpressionException {
		value = element.getTextContent();
	}
}
