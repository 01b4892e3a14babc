package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.converter.AbstractXPathProcessor;
import de.welvenor.enactment.workflow.model.WorkflowUserAssignment;
import de.welvenor.enactment.workflow.model.WorkflowUserElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Used to grab all user assignments of a WorkflowElement.
 */
final class UserAssignmentExtractor extends AbstractXPathProcessor<List<WorkflowUserAssignment>> {

	static List<WorkflowUserAssignment> extractUserAssignments(Node node) throws XPathExpressionException {
		return new UserAssignmentExtractor().evaluate(node);
	}

	/**
	 * Stays empty, not null, when nothing matches.
	 */
	private final List<WorkflowUserAssignment> assignments = new ArrayList<>();

	private UserAssignmentExtractor() throws XPathExpressionException {
		super("user-assignments/user-assignment");
	}

	@Override
	protected List<WorkflowUserAssignment> getResult() {
		return assignments;
	}

	@Override
	protected void process(Element element) throws XPathExpressionException {
		String username = getAttributeValue(element, "username");
		String displayName = getAttributeValue(element, "fullname");
		String deputy = getAttributeValue(element, "deputy");

		WorkflowUserAssignment assignment = new WorkflowUserAssignment();
		assignment.setUser(new WorkflowUserElement(username, displayName));
		if (Boolean.parseBoolean(deputy)) {
			assignment.setType(WorkflowUserAssignment.Type.STANDIN);
		}
		assignments.add(assignment);
	}

}
