/*
 * Reads script resources from an export into script objects keyed by their export GUID. The two
 * static entry points differ only in the XPath query: one selects script libraries, the other
 * selects plain scripts. Both exclude overlay bases and resources with a negative tailor status.
 * `process` builds a script from the `identity`, `name`, `externalURL` and embedded code of each
 * resource, and keeps it only when it has code. Each entry point uses a fresh instance, so results
 * from libraries and scripts never mix.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.converter.util.StagesUuidConverter;
import de.welvenor.enactment.workflow.model.WorkflowScriptElement;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ScriptExtractor<T extends Collection<WorkflowScriptElement>> extends AbstractXPathProcessor<Map<String, WorkflowScriptElement>> {

    private final static StagesUuidConverter UUID_CONVERTER = new StagesUuidConverter();

    /**
     * Selects resources of type `scriptLibrary` and copies the map values into a list in document
     * order, so the export GUID keys are discarded.
     */
    static List<WorkflowScriptElement> extractLibraries(Node node) throws XPathExpressionException {
        ScriptExtractor<List<WorkflowScriptElement>> processor = new ScriptExtractor<List<WorkflowScriptElement>>("elements/Resource[(@resourceType = 'scriptLibrary') and (@tailorStatus >= 0) "
                + " and not(@overlayBase = 'true')]");
        Map<String, WorkflowScriptElement> scripts = processor.evaluate(node);
        List<WorkflowScriptElement> result = new ArrayList<WorkflowScriptElement>(scripts.size());
        result.addAll(scripts.values());
        return result;
    }

    /**
     * Selects resources of type `script` and returns the map itself, so that association linking
     * can look scripts up by export GUID.
     */
    static Map<String, WorkflowScriptElement> extractScripts(Node node) throws XPathExpressionException {
        ScriptExtractor<Set<WorkflowScriptElement>> processor = new ScriptExtractor<Set<WorkflowScriptElement>>("elements/Resource[(@resourceType = 'script') and (@tailorStatus >= 0) "
                + " and not(@overlayBase = 'true')]");
        return processor.evaluate(node);
    }

    /**
     * A `LinkedHashMap` keeps the first-seen order. A repeated export GUID replaces the value but
     * keeps its original position.
     */
    private final Map<String, WorkflowScriptElement> scripts = new LinkedHashMap<String, WorkflowScriptElement>();

    private ScriptExtractor(String query) throws XPathExpressionException {
        super(query);
    }

    @Override
    protected Map<String, WorkflowScriptElement> getResult() {
        return scripts;
    }

    @Override
    protected void process(Element element) throws XPathExpressionException {
        // Every field is set before the code check, so a resource without code still costs a full
        // conversion but is simply not stored.
        WorkflowScriptElement script = new WorkflowScriptElement();

        String identity = getAttributeValue(element, "identity");
        UUID id = UUID_CONVERTER.convertFromStages(identity);
        script.setId(id);

        String name = getAttributeValue(element, "name");
        script.setName(name);

        // A missing or malformed externalURL leaves the script without a URI.
        URI uri = getUriAttributeValue(element, "externalURL");
        script.setUri(uri);

        String code = TextExtractor.extractScriptCode(element);
        script.setCode(code);

        // only scripts with code are kept
        if (code != null) {
            // The map key is the `exportGuid`, while the script's own ID comes from `identity`.
            String key = getAttributeValue(element, "exportGuid");
            scripts.put(key, script);
        }
    }

}
