/*
 * Reads a metamodel DOM into a MetaModell that holds the known types with their subtypes and the
 * allowed associations. The base class calls process once for each element the XPath selects, and
 * getResult then wraps the two collections. convert builds a fresh instance on each call, so each
 * result starts from empty collections.
 */
package de.welvenor.enactment.converter.metamodel;

import de.welvenor.enactment.converter.AbstractXPathProcessor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the metamodel document: pkit-metamodel/types/type (name, with subtype children) and
 * pkit-metamodel/associations/association (type, sourceType, targetType). Types are kept in
 * document order and in lower case, as ElementExtractor looks them up.
 */
public final class ModelConverter extends AbstractXPathProcessor<MetaModell> {

	public static MetaModell convert(Node root) throws XPathExpressionException {
		return new ModelConverter().evaluate(root);
	}

	private final Map<String, Set<String>> types = new LinkedHashMap<>();
	private final Set<String> associations = new HashSet<>();

	private ModelConverter() throws XPathExpressionException {
		super("pkit-metamodel/types/type | pkit-metamodel/associations/association");
	}

	@Override
	protected MetaModell getResult() {
		return new MetaModell(types, associations);
	}

	@Override
	protected void process(Element element) throws XPathExpressionException {
		if ("association".equals(element.getNodeName())) {
			// The key is type|source|target, with the association type in its given case and both
			// element types in lower case, e.g. "uses|activity|artifact". A missing attribute
			// turns into the text "null" in the key.
			associations.add(getAttributeValue(element, "type") + "|" + lowerCase(element, "sourceType") + "|"
					+ lowerCase(element, "targetType"));
			return;
		}
		// Type elements with the same name merge their subtypes into one set, and a repeated
		// subtype is kept once; subtype names keep their case.
		Set<String> subtypes = types.computeIfAbsent(lowerCase(element, "name"), k -> new LinkedHashSet<>());
		// getElementsByTagName finds subtype elements at any depth below the type, not only its
		// direct children.
		NodeList children = element.getElementsByTagName("subtype");
		for (int i = 0; i < children.getLength(); i++) {
			subtypes.add(getAttributeValue((Element) children.item(i), "name"));
		}
	}

	private String lowerCase(Element element, String name) {
		String value = getAttributeValue(element, name);
		// A fixed locale keeps the lower case from depending on the default locale, where for
		// example Turkish would map "I" to a dotless i.
		return value == null ? null : value.toLowerCase(Locale.US);
	}
}
