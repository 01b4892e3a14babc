/*
 * Turns each process element of a PKIT-DATA document into a WorkflowProcess and collects them in
 * one set. For each process, process reads the header attributes, extracts ordinary and enactment
 * elements, and links parents and associations over the merged map. It then generates events and
 * extra elements, and sortAll orders children, numbers every tree depth-first, sorts the lists by
 * that number and sorts associations. The static comparators read sort-key and depth-first
 * attributes stored on the elements, so clean strips internal attributes only after sorting. The
 * export user and time are shared by every process of one conversion.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.converter.ConversionException;
import de.welvenor.enactment.converter.metamodel.MetaModell;
import de.welvenor.enactment.converter.util.StagesUuidConverter;
import de.welvenor.enactment.workflow.WorkflowConstants;
import de.welvenor.enactment.workflow.element.ElementBuilderCollection;
import de.welvenor.enactment.workflow.event.EventBuilderCollection;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowEventContainer;
import de.welvenor.enactment.workflow.model.WorkflowProcess;
import de.welvenor.enactment.workflow.model.WorkflowUserAssignment;
import de.welvenor.enactment.workflow.model.WorkflowUserElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Converts an exported PKIT-DATA XML document into a {@link Set} of {@link WorkflowProcess}.
 * <p>
 * The {@link #convert(Node, MetaModell, String, EventBuilderCollection, ElementBuilderCollection)} method
 * does all the work, based on a PKIT-Data document node and the meta-model.
 * </p>
 */
public final class ProcessConverter extends AbstractXPathProcessor<Set<WorkflowProcess>> {

	/**
	 * Orders associations by type, then by numeric sort key. An association without its own sort
	 * key falls back to its target's depth-first number, and a missing value counts as 0: keys "3"
	 * and null compare as 3 against 0, so the keyless one comes first. Non-numeric keys make
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static final Comparator<WorkflowElementAssociation> ASSOCIATION_COMPARATOR = (a1, a2) -> {
		int result = a1.getType().compareTo(a2.getType());
		if (result != 0) return result;

		String sk1 = getAssociationSortKey(a1);
		String sk2 = getAssociationSortKey(a2);

		int v1 = Integer.parseInt(sk1 == null ? "0" : sk1);
		int v2 = Integer.parseInt(sk2 == null ? "0" : sk2);

		return Integer.compare(v1, v2);
	};

	/**
	 * Every element in a list sorted with this must already carry a depth-first number from
	 * calculateDepthFirst, so it must be reachable from a root; the stored string is parsed as an
	 * int.
	 */
	private static final Comparator<WorkflowElement> DEPTH_FIRST_ORDER_COMPARATOR = (e1, e2) -> {
		String order1 = getWorkflowAttributeValueNonNull(e1, DEPTH_FIRST_ORDER);
		String order2 = getWorkflowAttributeValueNonNull(e2, DEPTH_FIRST_ORDER);

		int v1 = Integer.parseInt(order1);
		int v2 = Integer.parseInt(order2);

		return Integer.compare(v1, v2);
	};

	/**
	 * Used both for sibling children and, after the type order, for roots; sort keys must parse as
	 * integers.
	 */
	private static final Comparator<WorkflowElement> SORT_KEY_COMPARATOR = (e1, e2) -> {
		String sk1 = getWorkflowAttributeValueNonNull(e1, SORT_KEY);
		String sk2 = getWorkflowAttributeValueNonNull(e2, SORT_KEY);

		int v1 = Integer.parseInt(sk1);
		int v2 = Integer.parseInt(sk2);

		return Integer.compare(v1, v2);
	};

	/**
	 * Event containers are ordered by the sort key of their activator element.
	 */
	private static final Comparator<WorkflowEventContainer> SORT_KEY_EVENT_CONTAINER_COMPARATOR = (e1, e2) -> {
		String sk1 = getWorkflowAttributeValueNonNull(e1.getActivator(), SORT_KEY);
		String sk2 = getWorkflowAttributeValueNonNull(e2.getActivator(), SORT_KEY);

		int v1 = Integer.parseInt(sk1);
		int v2 = Integer.parseInt(sk2);

		return Integer.compare(v1, v2);
	};

	private static final StagesUuidConverter UUID_CONVERTER = new StagesUuidConverter();
	private final EventBuilderCollection eventBuilderCollection;

	private final ElementBuilderCollection elementBuilderCollection;
	/**
	 * Taken once in the constructor, so all processes from one conversion share the same export
	 * time.
	 */
	private final Date date;
	private final MetaModell model;

	/**
	 * Builds a fresh converter for each call, because the instance accumulates processes in its
	 * set, and evaluates it on the given node.
	 */
	public static Set<WorkflowProcess> convert(Node node, MetaModell model, String username, EventBuilderCollection eventBuilderCollection,
												ElementBuilderCollection elementBuilderCollection) throws XPathExpressionException {
		return new ProcessConverter(model, username, eventBuilderCollection, elementBuilderCollection).evaluate(node);
	}

	/**
	 * Returns the association's own sort-key attribute if present, with the first match winning;
	 * otherwise it returns the target's depth-first number, which exists only after
	 * calculateDepthFirst has run. Throws ConversionException if the target is null, and returns
	 * null when neither value is set.
	 */
	@CheckForNull
	protected static String getAssociationSortKey(WorkflowElementAssociation association) {
		List<WorkflowAttribute> attributes = association.getAttributes();
		if (attributes != null) {
			for (WorkflowAttribute attribute : attributes) {
				if (SORT_KEY.equals(attribute.getKey())) {
					return attribute.getValue();
				}
			}
		}

		WorkflowElement target = association.getTarget();
		if (target == null)
			throw new ConversionException("target on association " + association.getId() + " is null");

		return getWorkflowAttributeValue(target, DEPTH_FIRST_ORDER);
	}

	/**
	 * Filled by process with one entry per process element and returned as the conversion result.
	 */
	private final Set<WorkflowProcess> processes = new HashSet<>();

	private final String username;

	private ProcessConverter(MetaModell model, String username,
				EventBuilderCollection eventBuilderCollection, ElementBuilderCollection elementBuilderCollection) throws XPathExpressionException {
		// The query is relative to the node passed to evaluate.
		super("pkit-data/process");
		this.eventBuilderCollection = eventBuilderCollection;
		this.elementBuilderCollection = elementBuilderCollection;
		date = new Date();
		this.model = model;
		this.username = username;
	}

	/**
	 * Roots are visited in meta-model type order, roots of one type by sort key, which fixes the
	 * numbering of everything below them.
	 */
	private void calculateDepthFirst(Collection<WorkflowElement> elements, TypeOrderComparator comparator) {
		List<WorkflowElement> roots = new ArrayList<>();
		for (WorkflowElement element : elements) {
			if (ParentChildConnector.isRootElement(element)) {
				roots.add(element);
			}
		}
		// Type rank comes from the meta-model, and ties are broken by sort key.
		roots.sort(comparator.thenComparing(SORT_KEY_COMPARATOR));

		// The counter carries on across roots, so numbers are unique over the whole collection: a
		// first tree of three nodes takes 0 to 2, and the next root starts at 3.
		int order = 0;
		for (WorkflowElement root : roots) {
			order = calculateDepthFirst(root, order);
		}
	}

	/**
	 * Numbers the tree in pre-order and returns the next free number. Example: A with children B
	 * (which has child C) and D, started at 0, gives A=0, B=1, C=2, D=3 and returns 4. Children
	 * are walked in their list order, which sortAllChildElements has already set.
	 */
	private int calculateDepthFirst(WorkflowElement element, int order) {
		List<WorkflowAttribute> attributes = element.getAttributes();
		if (attributes == null) {
			attributes = new ArrayList<>();
			element.setAttributes(attributes);
		}
		attributes.add(new WorkflowAttribute(DEPTH_FIRST_ORDER, Integer.toString(order)));

		int currentOrder = order + 1;
		List<WorkflowElement> children = element.getChildren();
		if (children == null)
			return currentOrder;

		for (WorkflowElement child : children) {
			currentOrder = calculateDepthFirst(child, currentOrder);
		}

		return currentOrder;
	}

	/**
	 * Runs as the last step of process, after sortAll, because the comparators and the association
	 * fallback read attributes stored on the elements and associations.
	 */
	private void clean(List<WorkflowElement> elements) {
		for (WorkflowElement element : elements) {
			element.setAttributes(cleanInternalAttributes(element.getAttributes()));

			List<WorkflowElementAssociation> associations = element.getAssociations();
			if (associations == null)
				continue;

			for (WorkflowElementAssociation association : associations) {
				association.setAttributes(cleanInternalAttributes(association.getAttributes()));
			}
		}
	}

	@CheckForNull
	private List<WorkflowAttribute> cleanInternalAttributes(@CheckForNull List<WorkflowAttribute> attributes) {
		if (attributes == null)
			return null;

		attributes.removeIf(a -> WorkflowConstants.INTERNAL_ATTRIBUTE_KEYS.contains(a.getKey()));

		// An emptied list becomes null, so an element with no remaining attributes carries none at
		// all.
		if (attributes.isEmpty())
			return null;
		else
			return attributes;
	}

	@Override
	protected Set<WorkflowProcess> getResult() {
		return processes;
	}

	@Override
	protected void process(Element process) throws XPathExpressionException {
		WorkflowProcess exportProcess = new WorkflowProcess();
		exportProcess.setExportUser(username);
		exportProcess.setExportTime(date);
		// The process is added before its content is built, so it stays in the result with only
		// its header fields when a later early return skips the rest.
		processes.add(exportProcess);

		exportProcess.setId(UUID_CONVERTER.convertFromStages(getAttributeValue(process, "identity")));

		exportProcess.setProjectPath(getAttributeValue(process, "projectPath"));

		exportProcess.setMetaModelIdentifier(getAttributeValue(process, "metaModelIdent"));

		exportProcess.setVersion(getAttributeValue(process, "version"));

		Map<String, WorkflowElement> elementsMap = ElementExtractor.extractElements(process, model);
		// Stops here when the process has no ordinary elements, and again below when it has no
		// enactment elements.
		if (elementsMap.isEmpty()) return;

		Map<String, WorkflowElement> enactmentElementsMap = ElementExtractor.extractEnactmentElements(process, model);
		if (enactmentElementsMap.isEmpty()) return;

		// Merged so parents and associations can link across both kinds; on a shared key, the
		// enactment element replaces the ordinary one in this map.
		Map<String, WorkflowElement> allElementsMap = new HashMap<>();
		allElementsMap.putAll(elementsMap);
		allElementsMap.putAll(enactmentElementsMap);

		ParentChildConnector.connectParents(process, allElementsMap);
		AssociationConnector.associateElements(process, allElementsMap, model);

		List<WorkflowElement> elements = new ArrayList<>(elementsMap.values());
		List<WorkflowElement> enactmentElements = new ArrayList<>(enactmentElementsMap.values());

		// Events are generated from the ordinary elements only, before sorting.
		List<WorkflowEventContainer> eventContainers = EventGenerator.generateEvents(elements, eventBuilderCollection);
		ElementGenerator.generateElements(elements, enactmentElements, elementBuilderCollection);

		sortAll(elements, enactmentElements, eventContainers);

		exportProcess.setEventContainers(eventContainers);
		exportProcess.setElements(elements);
		exportProcess.setEnactmentElements(enactmentElements);

		// Collects the distinct users of all assignments on ordinary elements; users is left unset
		// when there are none.
		Set<WorkflowUserElement> users = new HashSet<>();
		for (WorkflowElement element : elements) {
			List<WorkflowUserAssignment> assignments = element.getAssignments();
			if (assignments == null || assignments.isEmpty()) continue;

			for (WorkflowUserAssignment assignment : assignments) {
				users.add(assignment.getUser());
			}
		}
		if (!users.isEmpty()) {
			exportProcess.setUsers(users);
		}

		clean(elements);
		clean(enactmentElements);
	}

	/**
	 * Children are sorted by sort key first, so the depth-first numbers follow that order; the
	 * numbers come next because the element sort and the association sort-key fallback both read
	 * them.
	 */
	private void sortAll(List<WorkflowElement> elements, List<WorkflowElement> enactmentElements, List<WorkflowEventContainer> eventContainers) {
		sortAllChildElements(elements);
		sortAllChildElements(enactmentElements);

		TypeOrderComparator comparator = new TypeOrderComparator(model.getTypes());
		calculateDepthFirst(elements, comparator);
		calculateDepthFirst(enactmentElements, comparator);

		elements.sort(DEPTH_FIRST_ORDER_COMPARATOR);
		enactmentElements.sort(DEPTH_FIRST_ORDER_COMPARATOR);

		eventContainers.sort(SORT_KEY_EVENT_CONTAINER_COMPARATOR);

		sortElementAssociations(elements);
		sortElementAssociations(enactmentElements);
	}

	private void sortAllChildElements(List<WorkflowElement> elements) {
		for (WorkflowElement element : elements) {
			List<WorkflowElement> children = element.getChildren();
			if (children == null || children.isEmpty())
				continue;

			children.sort(SORT_KEY_COMPARATOR);
		}
	}

	private void sortElementAssociations(List<WorkflowElement> elements) {
		for (WorkflowElement element : elements) {
			List<WorkflowElementAssociation> associations = element.getAssociations();
			if (associations == null || associations.isEmpty())
				continue;

			associations.sort(ASSOCIATION_COMPARATOR);
		}
	}

	/**
	 * Ranks element types by position: meta-model types in the order given, then the enactment
	 * types. An unknown type makes compare throw IllegalArgumentException, so every root must have
	 * a listed type.
	 */
	private static class TypeOrderComparator implements Comparator<WorkflowElement>, Serializable {

		private static final long serialVersionUID = 1L;

		private final Map<String, Integer> order = new HashMap<>();

		TypeOrderComparator(Collection<String> types) {
			for (String type : types) {
				// The rank is the map size at insertion time, and a repeated type is re-ranked:
				// types a, b, a give a=2, b=1.
				order.put(type, order.size());
			}

			// Added after the meta-model types, so enactment types rank after every one of them.
			for (String enactmentType : WorkflowConstants.ENACTMENT_TYPES) {
				order.put(enactmentType, order.size());
			}
		}

		@Override
		public int compare(WorkflowElement e1, WorkflowElement e2) {
			String t1 = e1.getType();

			Integer o1 = order.get(t1);
			if (o1 == null)
				throw new IllegalArgumentException(t1 + " is not part of the meta-model");

			String t2 = e2.getType();

			Integer o2 = order.get(t2);
			if (o2 == null)
				throw new IllegalArgumentException(t2 + " is not part of the meta-model");

			return o1.compareTo(o2);
		}

	}
}
