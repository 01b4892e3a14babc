/*
 * Turns workflow elements into event containers. The entry point keeps only elements with at least
 * one association whose target has the activator type. It then builds one container for each
 * pairing of such an element with one of its activators. Finally, it asks the builder registered
 * for each activator's subtype to fill in that container's events. All containers are created
 * before any events are built, and every container created is returned, even those whose events
 * were never set.
 */
package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentType;
import de.welvenor.enactment.workflow.event.EventBuilder;
import de.welvenor.enactment.workflow.event.EventBuilderCollection;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowEvent;
import de.welvenor.enactment.workflow.model.WorkflowEventContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides functions for the conversion process to transform workflow elements into a workflow event model.
 */
public class EventGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventGenerator.class);

    /**
     * Only elements that pass the activator filter reach createEvents, so the result can be empty
     * when no element is enacted.
     */
    public static List<WorkflowEventContainer> generateEvents(List<WorkflowElement> processElements, EventBuilderCollection eventBuilderCollection) {
        return new EventGenerator().createEvents(getEnactedElements(processElements), eventBuilderCollection);
    }

    /**
     * Searches all process elements for enacted elements and extracts them.
     *
     * Enacted elements contain an association with an enactment activator.
     *
     * @param processElements All process elements.
     * @return All elements that are enacted by an activator.
     */
    private static List<WorkflowElement> getEnactedElements(List<WorkflowElement> processElements) {
        List<WorkflowElement> enactedElements = new ArrayList<>();
        for (WorkflowElement element : processElements) {
            List<WorkflowElementAssociation> associations = element.getAssociations();
            // Elements without an association list are skipped instead of causing a failure in the
            // stream below.
            if (associations == null) {
                continue;
            }
            // One activator association is enough, and the element is added only once however many
            // activators it has.
            boolean isEnacted = associations.stream()
                    .anyMatch(assoc -> EnactmentType.ACTIVATOR.equals(assoc.getTarget().getType()));
            if (isEnacted) {
                enactedElements.add(element);
            }
        }
        return enactedElements;
    }

    private List<WorkflowEventContainer> createEvents(List<WorkflowElement> enactedElements, EventBuilderCollection eventBuilderCollection) {
        List<WorkflowEventContainer> allContainers = new ArrayList<>();
        for (WorkflowElement enactedElement : enactedElements) {
            // An element with two activator associations yields two containers here, one per
            // activator, both pointing to the same element.
            allContainers.addAll(createEventContainers(enactedElement));
        }
        for (WorkflowEventContainer container : allContainers) {
            createEventsForContainer(container, eventBuilderCollection);
        }
        return allContainers;
    }

    private void createEventsForContainer(WorkflowEventContainer container, EventBuilderCollection eventBuilderCollection) {
        WorkflowElement enactedElement = container.getEnactedElement();
        WorkflowElement activator = container.getActivator();
        String activatorType = container.getActivatorType();
        // The lookup key is the activator's subtype stored in the container, since the type of
        // every activator here is the same activator type.
        EventBuilder builder = eventBuilderCollection.getEventBuilder(activatorType);
        // With no builder for the subtype, the container stays in the result with its events never
        // set.
        if (builder == null) {
            return;
        }
        List<WorkflowEvent> events = builder.buildEvents(enactedElement, activator);
        // An empty list is still stored on the container and is only warned about.
        if (events.isEmpty()) {
            LOGGER.warn("The event builder " + builder.getClass().getSimpleName() + " did not create any events for the activator " + activator.getName() + " of type " + activatorType);
        }
        container.setEvents(events);
    }


    private List<WorkflowEventContainer> createEventContainers(WorkflowElement enactedElement) {
        List<WorkflowEventContainer> containers = new ArrayList<>();
        for (WorkflowElement activator : getAssociatedActivators(enactedElement)) {
            String activatorSubtype = activator.getSubtype();
            // Activators without a subtype are logged and dropped, so an element whose activators
            // all lack one gets no container at all.
            if (activatorSubtype == null) {
                LOGGER.error("Can't create event container for activator " + activator + " because subtype is missing.");
                continue;
            }
            WorkflowEventContainer container = new WorkflowEventContainer();
            container.setActivator(activator);
            container.setActivatorType(activatorSubtype);
            container.setEnactedElement(enactedElement);
            containers.add(container);
        }
        return containers;
    }

    private List<WorkflowElement> getAssociatedActivators(WorkflowElement enactedElement) {
        List<WorkflowElementAssociation> associations = enactedElement.getAssociations();
        if (associations == null) {
            return Collections.emptyList();
        }
        // Uses the same activator check as getEnactedElements, so each element passed from
        // createEvents yields at least one activator.
        return associations.stream()
                .map(WorkflowElementAssociation::getTarget)
                .filter(target -> EnactmentType.ACTIVATOR.equals(target.getType()))
                .collect(Collectors.toList());
    }
}
