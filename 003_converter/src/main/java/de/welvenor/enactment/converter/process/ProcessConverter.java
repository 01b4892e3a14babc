/*
 * Turns each process element of the XML document into a WorkflowProcess stamped with the exporting
 * user and one shared export time, then fills in its id, project path, meta-model identifier,
 * version, elements, scripts, libraries and users. For each process the elements are first linked
 * to their parents and each child list is sorted by sortKeyNumber. Every element is then numbered
 * in pre-order as depthFirstOrder, and the flat element list is sorted by that number.
 * Associations are sorted only after numbering, because their sort key can fall back to the
 * target's depthFirstOrder. Internal attributes are stripped at the very end, and results
 * accumulate in one set per converter instance.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.converter.ConversionException;
import de.welvenor.enactment.converter.metamodel.MetaModell;
import de.welvenor.enactment.converter.util.StagesUuidConverter;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowProcessElement;
import de.welvenor.enactment.workflow.model.WorkflowProcessElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowScriptElement;
import de.welvenor.enactment.workflow.model.WorkflowUserAssignment;
import de.welvenor.enactment.workflow.model.WorkflowUserElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ProcessConverter extends AbstractXPathProcessor<Set<WorkflowProcess>> {

    /**
     * Orders elements by the position of their type in the meta-model type collection. A type
     * missing from that collection makes compare throw IllegalArgumentException, so every sorted
     * element must have a known type.
     */
    private static class TypeOrderComparator implements Comparator<WorkflowProcessElement>, Serializable {

        private static final long serialVersionUID = 1L;

        private final Map<String, Integer> order = new HashMap<>();

        TypeOrderComparator(Collection<String> types) {
            for (String type : types) {
                // The index is the map size before insertion, so types A, B, C get 0, 1, 2. A
                // repeated type is overwritten with its later index: A, B, A gives A 2 and B 1.
                order.put(type, order.size());
            }
        }

        @Override
        public int compare(WorkflowProcessElement e1, WorkflowProcessElement e2) {
            String t1 = e1.getType();
            Integer o1 = order.get(t1);
            if (o1 == null) {
                throw new IllegalArgumentException(t1 + " is not part of the meta-model");
            }
            String t2 = e2.getType();
            Integer o2 = order.get(t2);
            if (o2 == null) {
                throw new IllegalArgumentException(t2 + " is not part of the meta-model");
            }
            return o1.compareTo(o2);
        }
    }

    /**
     * A fresh converter is built per call, so the result set and export time are never shared
     * between calls.
     */
    public static Set<WorkflowProcess> convert(Node node, MetaModell model, String username) throws XPathExpressionException {
        ProcessConverter processor = new ProcessConverter(model, username);
        return processor.evaluate(node);
    }

    /**
     * Sorts associations by type string, then numerically by sort key, so keys 9 and 10 order as 9
     * before 10 rather than lexically. A null or non-numeric key makes parseInt throw
     * NumberFormatException.
     */
    private static final Comparator<WorkflowProcessElementAssociation> ASSOCIATION_COMPARATOR = (WorkflowProcessElementAssociation a1, WorkflowProcessElementAssociation a2) -> {
        String t1 = a1.getType();
        String t2 = a2.getType();
        int result = t1.compareTo(t2);
        if (result != 0) {
            return result;
        }
        String sk1 = getAssociationSortKey(a1);
        String sk2 = getAssociationSortKey(a2);
        int v1 = Integer.parseInt(sk1);
        int v2 = Integer.parseInt(sk2);
        return Integer.compare(v1, v2);
    };

    /**
     * Compares the numbers written by calcualteDepthFirst, so it can only be used after numbering
     * has run.
     */
    private static final Comparator<WorkflowProcessElement> DEPTH_FIRST_ORDER_COMPARATOR = (WorkflowProcessElement e1, WorkflowProcessElement e2) -> {
        String sk1 = getWorkflowAttributeValueNonNull(e1, "depthFirstOrder");
        String sk2 = getWorkflowAttributeValueNonNull(e2, "depthFirstOrder");
        int v1 = Integer.parseInt(sk1);
        int v2 = Integer.parseInt(sk2);
        return Integer.compare(v1, v2);
    };

    /**
     * Used for child lists and for roots of the same type; every element compared needs a numeric
     * sortKeyNumber attribute.
     */
    private static final Comparator<WorkflowProcessElement> SORT_KEY_COMPARATOR = (WorkflowProcessElement e1, WorkflowProcessElement e2) -> {
        String sk1 = getWorkflowAttributeValueNonNull(e1, "sortKeyNumber");
        String sk2 = getWorkflowAttributeValueNonNull(e2, "sortKeyNumber");
        int v1 = Integer.parseInt(sk1);
        int v2 = Integer.parseInt(sk2);
        return Integer.compare(v1, v2);
    };

    private static final StagesUuidConverter uuidConverter = new StagesUuidConverter();

    /**
     * Prefers the association's own sortKeyNumber. Otherwise it falls back to the target's
     * depthFirstOrder, which exists only once elements are numbered, and it throws
     * ConversionException when the target is null.
     */
    @CheckForNull
    protected static String getAssociationSortKey(WorkflowProcessElementAssociation association) {
        List<WorkflowAttribute> attributes = association.getAttributes();
        if (attributes != null) {
            for (WorkflowAttribute attribute: attributes) {
                if ("sortKeyNumber".equals(attribute.getKey())) {
                    return attribute.getValue();
                }
            }
        }
        WorkflowProcessElement target = association.getTarget();
        if (target == null) {
            throw new ConversionException("target on association " + association.getId() + " is null");
        }
        return getWorkflowAttributeValue(target, "depthFirstOrder");
    }

    /**
     * Taken once in the constructor, so every process of one conversion gets the same export time.
     */
    private final Date date;

    private final MetaModell model;

    private final String username;

    /**
     * Filled by process and returned as is by getResult.
     */
    private final Set<WorkflowProcess> processes = new HashSet<>();

    private ProcessConverter(MetaModell model, String username) throws XPathExpressionException {
        // XPath query that selects the process elements handed to process.
        super("pkit-data/process");
        this.date = new Date();
        this.model = model;
        this.username = username;
    }

    /**
     * Roots are elements without a parent, ordered by meta-model type, roots of one type by sort
     * key. Numbering runs on across roots: if the first root's subtree uses 0 to 4, the next root
     * starts at 5.
     */
    private void calcualteDepthFirst(Collection<String> types, Collection<WorkflowProcessElement> elements) {
        List<WorkflowProcessElement> roots = new ArrayList<>();
        for (WorkflowProcessElement element: elements) {
            if (element.getParent() == null) {
                roots.add(element);
            }
        }
        Collections.sort(roots, new TypeOrderComparator(types).thenComparing(SORT_KEY_COMPARATOR));
        int order = 0;
        for (WorkflowProcessElement root: roots) {
            order = calcualteDepthFirst(root, order);
        }
    }

    // numbers the element and its subtree in pre-order, returns the next free number
    private int calcualteDepthFirst(WorkflowProcessElement element, int order) {
        List<WorkflowAttribute> attributes = element.getAttributes();
        // Elements without an attribute list get a new one attached so the order number can be
        // stored.
        if (attributes == null) {
            attributes = new ArrayList<>();
            element.setAttributes(attributes);
        }
        attributes.add(new WorkflowAttribute("depthFirstOrder", Integer.toString(order)));
        // Children start one past the parent: a parent at 0 with two leaf children gives them 1
        // and 2, and the call returns 3.
        int currentOrder = order + 1;
        List<WorkflowProcessElement> children = element.getChildren();
        if (children == null) {
            return currentOrder;
        }
        for (WorkflowProcessElement child: children) {
            currentOrder = calcualteDepthFirst(child, currentOrder);
        }
        return currentOrder;
    }

    private void clean(List<WorkflowProcessElement> elements) {
        for (WorkflowProcessElement element: elements) {
            // An attribute list left empty by cleaning is replaced by null, so no element keeps an
            // empty list.
            List<WorkflowAttribute> elementAttributes = cleanInternalAttributes(element.getAttributes());
            element.setAttributes(elementAttributes);
            List<WorkflowProcessElementAssociation> associations = element.getAssociations();
            if (associations == null) {
                continue;
            }
            for (WorkflowProcessElementAssociation association: associations) {
                List<WorkflowAttribute> associationAttributes = cleanInternalAttributes(association.getAttributes());
                association.setAttributes(associationAttributes);
            }
        }
    }

    /**
     * Removes in place, through the iterator so the loop survives the removal, each attribute
     * whose key is in INTERNAL_ATTRIBUTE_KEYS. Returns null for null input or for a list that the
     * removal empties.
     */
    @CheckForNull
    private List<WorkflowAttribute> cleanInternalAttributes(List<WorkflowAttribute> attributes) {
        if (attributes == null) {
            return null;
        }
        Iterator<WorkflowAttribute> iterator = attributes.iterator();
        while (iterator.hasNext()) {
            WorkflowAttribute attribute = iterator.next();
            if (INTERNAL_ATTRIBUTE_KEYS.contains(attribute.getKey())) {
                iterator.remove();
            }
        }
        if (attributes.isEmpty()) {
            return null;
        }
        return attributes;
    }

    @Override
    protected Set<WorkflowProcess> getResult() {
        return processes;
    }

    @Override
    protected void process(Element element) throws XPathExpressionException {
        WorkflowProcess process = new WorkflowProcess();
        process.setExportUser(username);
        process.setExportTime(date);
        // The process is added before its fields are filled, so a process without elements is
        // still returned, just with no elements, scripts or users.
        processes.add(process);

        String identity = getAttributeValue(element, "identity");
        UUID id = uuidConverter.convertFromStages(identity);
        process.setId(id);

        String projectPath = getAttributeValue(element, "projectPath");
        process.setProjectPath(projectPath);

        String metaModelIdentifier = getAttributeValue(element, "metaModelIdent");
        process.setMetaModelIdentifier(metaModelIdentifier);

        String version = getAttributeValue(element, "version");
        process.setVersion(version);

        List<WorkflowScriptElement> libraries = ScriptExtractor.extractLibraries(element);
        Map<String, WorkflowScriptElement> scripts = ScriptExtractor.extractScripts(element);

        Map<String, WorkflowProcessElement> elementsMap = ElementExtractor.extractElements(element, model);
        // With no elements there is nothing to connect, number or sort, so the process keeps only
        // its header fields.
        if (elementsMap.isEmpty()) {
            return;
        }
        List<WorkflowProcessElement> elements = new ArrayList<>(elementsMap.values());

        ParentChildConnector.connectParents(element, elementsMap);
        // Children must be ordered before numbering, since the pre-order walk follows the order of
        // each child list.
        sortAllChildElements(elements);

        calcualteDepthFirst(model.getTypes(), elements);
        // After this sort, the flat element list follows the same pre-order as the numbering.
        Collections.sort(elements, DEPTH_FIRST_ORDER_COMPARATOR);

        Map<String, WorkflowProcessElementAssociation> associationsMap = AssiciationConnector.associateElements(element, elementsMap, model);
        // This must follow numbering, because associations without sortKeyNumber sort by their
        // target's depthFirstOrder.
        sortElementAssociations(elements);

        Set<WorkflowScriptElement> associatedScripts = Script2AssociationConnector.connect(element, associationsMap, scripts);

        process.setElements(elements);
        // Libraries are attached only when at least one script was connected to an association.
        if (!libraries.isEmpty() && !associatedScripts.isEmpty()) {
            process.setLibraries(libraries);
        }
        if (!associatedScripts.isEmpty()) {
            process.setScripts(associatedScripts);
        }
        // Users go into a set, so a user assigned to several elements is listed once, as decided
        // by the user type's equality.
        Set<WorkflowUserElement> users = new HashSet<>();
        for (WorkflowProcessElement wpe: elements) {
            List<WorkflowUserAssignment> assignments = wpe.getAssignments();
            if ((assignments == null) || assignments.isEmpty()) {
                continue;
            }
            for (WorkflowUserAssignment assignment: assignments) {
                users.add(assignment.getUser());
            }
        }
        if (!users.isEmpty()) {
            process.setUsers(users);
        }

        // Runs after all sorting, because the comparators above read attributes from the lists
        // this step prunes.
        clean(elements);
    }

    private void sortAllChildElements(List<WorkflowProcessElement> elements) {
        for (WorkflowProcessElement element: elements) {
            List<WorkflowProcessElement> children = element.getChildren();
            if ((children == null) || children.isEmpty()) {
                continue;
            }
            Collections.sort(children, SORT_KEY_COMPARATOR);
        }
    }

    private void sortElementAssociations(List<WorkflowProcessElement> elements) {
        for (WorkflowProcessElement element: elements) {
            List<WorkflowProcessElementAssociation> associations = element.getAssociations();
            if ((associations == null) || associations.isEmpty()) {
                continue;
            }
            Collections.sort(associations, ASSOCIATION_COMPARATOR);
        }
    }

}
