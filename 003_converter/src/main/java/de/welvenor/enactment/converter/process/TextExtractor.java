/*
 * Pulls the trimmed text of a child element. Association comments and script code both come from
 * description, and attribute values come from any child element. Each call builds a new extractor:
 * process stores the text content of a matched element, and getResult trims it, so blank or absent
 * text becomes null.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;

import javax.annotation.CheckForNull;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class TextExtractor extends AbstractXPathProcessor<String> {

    @CheckForNull
    static String extractAssociationComment(Node node) throws XPathExpressionException {
        TextExtractor processor = new TextExtractor("description");
        return processor.evaluate(node);
    }

    @CheckForNull
    static String extractAttributeValue(Node node) throws XPathExpressionException {
        TextExtractor processor = new TextExtractor("*");
        return processor.evaluate(node);
    }

    @CheckForNull
    static String extractScriptCode(Node node) throws XPathExpressionException {
        TextExtractor processor = new TextExtractor("description");
        return processor.evaluate(node);
    }

    /**
     * Stays null when nothing matched, and getResult passes that through as null.
     */
    private String value;

    private TextExtractor(String query) throws XPathExpressionException {
        super(query);
    }

    @Override
    protected String getResult() {
        return StringUtils.trimToNull(value);
    }

    @Override
    protected void process(Element element) throws XPathExpressionException {
        // Overwritten on each matched element, so with several matches the last one's text is
        // returned.
        value = element.getTextContent();
    }

}
