/*
 * Links converted scripts to converted associations that are marked active for enactment and name
 * a resource. For each selected node, `process` finds the association by its `exportGuid` and the
 * script by its `resourceExportGuid`. When both are known, it appends the script to the
 * association's script list and records the script as used. The returned set tells the caller
 * which scripts ended up attached to at least one association.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowScriptElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Script2AssociationConnector extends AbstractXPathProcessor<Set<WorkflowScriptElement>> {

    /**
     * When no scripts were extracted, the method returns an immutable empty set without running
     * the XPath query at all.
     */
    static Set<WorkflowScriptElement> connect(Node node, Map<String, WorkflowProcessElementAssociation> associations, Map<String, WorkflowScriptElement> scripts) throws XPathExpressionException {
        if (scripts.isEmpty()) {
            return Collections.emptySet();
        }
        Script2AssociationConnector processor = new Script2AssociationConnector(associations, scripts);
        return processor.evaluate(node);
    }

    private final Map<String, WorkflowProcessElementAssociation> associations;
    private final Map<String, WorkflowScriptElement> scripts;
    /**
     * Collects each linked script. A script attached to several associations is held only once, as
     * far as its `equals` allows.
     */
    private final Set<WorkflowScriptElement> usedScripts = new HashSet<WorkflowScriptElement>();

    private Script2AssociationConnector(Map<String, WorkflowProcessElementAssociation> associations, Map<String, WorkflowScriptElement> scripts) throws XPathExpressionException {
        // Matches only association nodes that carry a `resourceExportGuid` and whose
        // `enactmentActive` attribute is the literal `true`.
        super("associations/association[@resourceExportGuid and (@enactmentActive = 'true')]");
        this.associations = associations;
        this.scripts = scripts;
    }

    @Override
    protected Set<WorkflowScriptElement> getResult() {
        return usedScripts;
    }

    @Override
    protected void process(Element element) throws XPathExpressionException {
        String key = getAttributeValue(element, "exportGuid");
        WorkflowProcessElementAssociation association = associations.get(key);
        // Associations that were filtered out earlier, for example by the meta model check, have
        // no entry here and are skipped.
        if (association == null) {
            return;
        }

        String scriptId = getAttributeValue(element, "resourceExportGuid");
        WorkflowScriptElement script = scripts.get(scriptId);
        // An unknown script ID adds nothing. If two matching nodes share an export GUID, the same
        // association's list receives a script once per node.
        if (script != null) {
            List<WorkflowScriptElement> list = association.getScripts();
            if (list == null) {
                list = new ArrayList<WorkflowScriptElement>();
                association.setScripts(list);
            }
            list.add(script);

            usedScripts.add(script);
        }
    }

}
