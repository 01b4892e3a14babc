/*
 * Builds SAVE events for an enacted element and its direct children: first one for the element
 * itself from the activator's own state attributes, then one for each non-dependent child from the
 * activator's child attributes. Each child value may be replaced by the same field on the first
 * ISSUE property the child enacts, decided separately for every field. The element's event carries
 * the script parameter relation:child and each child's event relation:successor.
 */
package de.welvenor.enactment.workflow.event;

import de.welvenor.enactment.workflow.WorkflowConstants.AssociationSubType;
import de.welvenor.enactment.workflow.WorkflowConstants.AssociationType;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeKey;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentPropertySubtype;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentType;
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

public class StepByStepEventBuilder implements EventBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(StepByStepEventBuilder.class);

    @Override
    public List<WorkflowEvent> buildEvents(WorkflowElement enactedElement, WorkflowElement activator) {
        List<WorkflowEvent> events = new ArrayList<>();
        List<WorkflowElement> children = enactedElement.getChildren();

        // The element's own event comes first even without children, and dependent children are
        // skipped, so three children with one dependent give three events in all.
        events.add(buildParentRelationEvent(enactedElement, activator));
        if(children != null) {
            for (WorkflowElement child : children) {
                if(child.isDependent()) {
                    continue;
                }
                events.add(buildChildRelationEvent(child, activator));
            }
        }

        return events;
    }

    private WorkflowEvent buildParentRelationEvent(WorkflowElement parentElement, WorkflowElement activator) {
        // Every value in this event comes from the activator; the enacted element only supplies
        // the enacted and bound references.
        Map<String, String> attributes = WorkflowAttribute.toMap(activator.getAttributes());

        WorkflowEvent event = new WorkflowEvent();

        event.setActivator(activator);
        event.setEnactedProcessElement(parentElement);

        // Binding is opt-in here: only PROCESS_BOUND parsed as true binds the event, and a missing
        // value leaves it unbound.
        boolean isProcessBound = Boolean.parseBoolean(attributes.get(EnactmentAttributeKey.PROCESS_BOUND));
        if (isProcessBound) {
            event.setBoundProcessElement(parentElement);
        }

        event.setIssueType(attributes.get(EnactmentAttributeKey.TYPE));
        event.setStartState(attributes.get(EnactmentAttributeKey.START_STATE));
        event.setEndState(attributes.get(EnactmentAttributeKey.END_STATE));
        event.setStartStateGroup(Boolean.parseBoolean(attributes.get(EnactmentAttributeKey.IS_START_GROUP)));
        event.setEndStateGroup(Boolean.parseBoolean(attributes.get(EnactmentAttributeKey.IS_END_GROUP)));
        event.setOperationType(WorkflowInstance.OperationType.SAVE.toString());
        event.setScriptParameters("relation:child");

        return event;
    }

    /**
     * A child event is always bound to the child, whatever PROCESS_BOUND says on the activator.
     */
    private WorkflowEvent buildChildRelationEvent(WorkflowElement enactedChild, WorkflowElement activator) {
        Map<String, String> attributes = WorkflowAttribute.toMap(activator.getAttributes());
        String childIssueType;
        String childStartState;
        String childEndState;
        String childIsStartGroup;
        String childIsEndGroup;

        String activatorChildIssueType = attributes.get(EnactmentAttributeKey.CHILD_TYPE);
        // Fallbacks come from the CHILD_ keys on the activator, while overrides are read under the
        // plain keys on the property, e.g. activator CHILD_END_STATE Done with property END_STATE
        // Closed gives Closed, and without END_STATE on the property gives Done.
        childIssueType = overrideFromIssueProperty(activatorChildIssueType, EnactmentAttributeKey.TYPE, enactedChild);

        String activatorChildStartState = attributes.get(EnactmentAttributeKey.CHILD_START_STATE);
        childStartState = overrideFromIssueProperty(activatorChildStartState, EnactmentAttributeKey.START_STATE, enactedChild);

        String activatorChildEndState = attributes.get(EnactmentAttributeKey.CHILD_END_STATE);
        childEndState = overrideFromIssueProperty(activatorChildEndState, EnactmentAttributeKey.END_STATE, enactedChild);

        String activatorIsChildStartGroup = attributes.get(EnactmentAttributeKey.IS_CHILD_START_GROUP);
        // Group flags are resolved as strings and parsed only when set on the event, so a value
        // missing on both sides ends as false.
        childIsStartGroup = overrideFromIssueProperty(activatorIsChildStartGroup, EnactmentAttributeKey.IS_START_GROUP, enactedChild);

        String activatorIsChildEndGroup = attributes.get(EnactmentAttributeKey.IS_CHILD_END_GROUP);
        childIsEndGroup = overrideFromIssueProperty(activatorIsChildEndGroup, EnactmentAttributeKey.IS_END_GROUP, enactedChild);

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
        event.setScriptParameters("relation:successor");

        return event;
    }

    /**
     * Returns the activator value when the child has no associations, enacts no ISSUE property, or
     * that property lacks the key, and otherwise the property's value. The association scan runs
     * again for each of the five fields of every child.
     */
    private String overrideFromIssueProperty(String activatorValue, String propertyKey, WorkflowElement enactedChild) {
        List<WorkflowElementAssociation> associations = enactedChild.getAssociations();
        if(associations == null) {
            LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] not overridden by property object. Using value from activator [" + activatorValue + "]");
            return activatorValue;
        }
        // An ISSUE property counts only through an ENACTMENT association of subtype ENACTS whose
        // target is a PROPERTY element, kept in the child's association order.
        List<WorkflowElement> issueProperties = associations.stream()
                .filter(assoc -> AssociationType.ENACTMENT.equals(assoc.getType()))
                .filter(assoc -> AssociationSubType.ENACTS.equals(assoc.getSubtype()))
                .map(WorkflowElementAssociation::getTarget)
                .filter(workflowElement -> EnactmentType.PROPERTY.equals(workflowElement.getType()))
                .filter(workflowElement -> EnactmentPropertySubtype.ISSUE.equals(workflowElement.getSubtype()))
                .collect(Collectors.toList());

        if(issueProperties.isEmpty()) {
            LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] not overridden by property object. Using value from activator [" + activatorValue + "]");
            return activatorValue;
        }

        // With several matching properties the first decides, even when a later one holds the key
        // and the first does not.
        WorkflowElement property = issueProperties.get(0);
        // Only a missing value falls back; any stored value, even an empty one, replaces the
        // activator's.
        String propertyValue = WorkflowAttribute.toMap(property.getAttributes()).get(propertyKey);
        if(propertyValue == null) {
            LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] not found in property object. Using value from activator [" + activatorValue + "]");
            return activatorValue;
        }

        // This notice is logged only when the first property actually supplied a value.
        if (issueProperties.size() > 1) {
            LOGGER.debug("Multiple property objects of type [issue] connected to [" + enactedChild.getName() + "]");
            LOGGER.debug("Using first property object with name [" + property.getName() +"] to override value");
        }
        LOGGER.debug("[" + enactedChild.getName() + "]: [" + propertyKey +"] overridden from [" + activatorValue + "] to [" + propertyValue + "]");

        return propertyValue;
    }
}
