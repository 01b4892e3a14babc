package de.welvenor.enactment.workflow.event;

import de.welvenor.enactment.workflow.WorkflowInstance;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one event for the enacted element itself, then one per non-dependent child. Values come
 * from activator attributes; child values can be overridden by an issue property linked to the
 * child.
 */
public class StepByStepEventBuilder implements EventBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(StepByStepEventBuilder.class);

    @Override
    public List<WorkflowEvent> buildEvents(WorkflowElement enactedElement, WorkflowElement activator) {
        List<WorkflowEvent> events = new ArrayList<>();
        List<WorkflowElement> children = enactedElement.getChildren();

        // The parent event is always added first, so the result is never empty, even without
        // children.
        events.add(buildParentRelationEvent(enactedElement, activator));
        if(children != null) {
            for (WorkflowElement child : children) {
                // Dependent children get no event of their own.
                if(child.isDependent()) {
                    continue;
                }
                events.add(buildChildRelationEvent(child, activator));
            }
        }

        return events;
    }

    /**
     * Binds the event to the element only when processBound parses as true; a missing attribute
     * leaves it unbound. Marks the event with "relation:child".
     */
    private WorkflowEvent buildParentRelationEvent(WorkflowElement parentElement, WorkflowElement activator) {
        Map<String, String> attributes = WorkflowAttribute.toMap(activator.getAttributes());

        WorkflowEvent event = new WorkflowEvent();

        event.setActivator(activator);
        event.setEnactedProcessElement(parentElement);

        boolean isProcessBound = Boolean.parseBoolean(attributes.get("processBound"));
        if (isProcessBound) {
            event.setBoundProcessElement(parentElement);
        }

        event.setIssueType(attributes.get("issueType"));
        event.setStartState(attributes.get("startState"));
        event.setEndState(attributes.get("endState"));
        event.setStartStateGroup(Boolean.parseBoolean(attributes.get("isStartStateGroup")));
        event.setEndStateGroup(Boolean.parseBoolean(attributes.get("isEndStateGroup")));
        event.setOperationType(WorkflowInstance.OperationType.SAVE.toString());
        event.setScriptParameters("relation:child");

        return event;
    }

    /**
     * Unlike the parent event, a child event is always bound to the child. Each value starts from
     * the activator's child-specific attribute and may be replaced by the child's issue property.
     */
    private WorkflowEvent buildChildRelationEvent(WorkflowElement enactedChild, WorkflowElement activator) {
        Map<String, String> attributes = WorkflowAttribute.toMap(activator.getAttributes());
        String childIssueType;
        String childStartState;
        String childEndState;
        String childIsStartGroup;
        String childIsEndGroup;

        String activatorChildIssueType = attributes.get("childIssueType");
        childIssueType = overrideFromIssueProperty(activatorChildIssueType, "issueType", enactedChild);

        String activatorChildStartState = attributes.get("childStartState");
        childStartState = overrideFromIssueProperty(activatorChildStartState, "startState", enactedChild);

        String activatorChildEndState = attributes.get("childEndState");
        childEndState = overrideFromIssueProperty(activatorChildEndState, "endState", enactedChild);

        // The activator key and the property key differ here: "isChildStartStateGroup" versus
        // "isStartStateGroup". The same applies to the end group below.
        String activatorIsChildStartGroup = attributes.get("isChildStartStateGroup");
        childIsStartGroup = overrideFromIssueProperty(activatorIsChildStartGroup, "isStartStateGroup", enactedChild);

        String activatorIsChildEndGroup = attributes.get("isChildEndStateGroup");
        childIsEndGroup = overrideFromIssueProperty(activatorIsChildEndGroup, "isEndStateGroup", enactedChild);

        WorkflowEvent event = new WorkflowEvent();

        event.setActivator(activator);
        event.setEnactedProcessElement(enactedChild);
        event.setBoundProcessElement(enactedChild);

        event.setIssueType(childIssueType);
        event.setStartState(childStartState);
        event.setEndState(childEndState);
        event.setStartStateGroup(Boolean.parseBoolean(childIsStartGroup));
        event.setEndStateGroup(Boolean.parseBoolean(childIsEndGroup));
        event.setOperationType(WorkflowInstance.OperationType.SAVE.toString());
        // Child events carry "relation:successor"; the parent event carries "relation:child".
        event.setScriptParameters("relation:successor");

        return event;
    }

    /**
     * The activator value is kept when the child has no associations, no linked issue property, or
     * the property lacks the key. The result is null if the activator lacks the attribute too.
     */
    private String overrideFromIssueProperty(String activatorValue, String propertyKey, WorkflowElement enactedChild) {
        List<WorkflowElementAssociation> associations = enactedChild.getAssociations();
        if(associations == null) {
            LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] not overridden by property object. Using value from activator [" + activatorValue + "]");
            return activatorValue;
        }
        // Only targets of "_enactment"/"enacts" associations that are "enactmentproperty"/"issue"
        // elements count.
        List<WorkflowElement> issueProperties = associations.stream()
                .filter(assoc -> "_enactment".equals(assoc.getType()))
                .filter(assoc -> "enacts".equals(assoc.getSubtype()))
                .map(WorkflowElementAssociation::getTarget)
                .filter(workflowElement -> "enactmentproperty".equals(workflowElement.getType()))
                .filter(workflowElement -> "issue".equals(workflowElement.getSubtype()))
                .collect(Collectors.toList());

        if(issueProperties.isEmpty()) {
            LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] not overridden by property object. Using value from activator [" + activatorValue + "]");
            return activatorValue;
        }

        // The first property in association order wins. Others are ignored even if the first lacks
        // the key, in which case the activator value is used.
        WorkflowElement property = issueProperties.get(0);
        String propertyValue = WorkflowAttribute.toMap(property.getAttributes()).get(propertyKey);
        if(propertyValue == null) {
            LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] not found in property object. Using value from activator [" + activatorValue + "]");
            return activatorValue;
        }

        // Reached only when the first property supplied a value, so multiple properties go
        // unreported otherwise.
        if (issueProperties.size() > 1) {
            LOGGER.debug("Multiple property objects of type [issue] connected to [" + enactedChild.getName() + "]");
            LOGGER.debug("Using first property object with name [" + property.getName() +"] to override value");
        }
        LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] overridden from [" + activatorValue + "] to [" + propertyValue + "]");

        return propertyValue;
    }
}
