/*
 * Answers queries against a workflow definition that is loaded once into a WorkflowCache at
 * construction. Workflow queries go to an EventExtractor sharing that cache, which fills a sorted
 * set of matching instances. Activation queries are resolved directly against the cache: it finds
 * the process, the target element and the activator, checks that the activator points at the
 * element, then attaches the activator's scripts and the shared libraries. Every lookup failure
 * surfaces as IllegalArgumentException.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.workflow.activation.ActivationInstance;
import de.welvenor.enactment.workflow.activation.ActivationQuery;
import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.CheckForNull;

public class WorkflowManager {

    private final WorkflowCache cache;
    private final EventExtractor eventExtractor;

    public WorkflowManager(Workflow workflow) {
        cache = WorkflowCache.load(workflow);
        // The extractor is built only after the cache is loaded, and it reads that same cache.
        eventExtractor = new EventExtractor(cache);
    }

    public Workflow getWorkflow() {
        return cache.getWorkflow();
    }

    public SortedSet<WorkflowInstance> searchWorkflowInstances(WorkflowQuery query) {
        // A new set is made per call, ordered by DefaultWorkflowInstanceOrder. TreeSet treats
        // instances the comparator ranks as equal as duplicates and keeps only the first one
        // added.
        SortedSet<WorkflowInstance> instances = new TreeSet<>(DefaultWorkflowInstanceOrder.INSTANCE);

        eventExtractor.extract(instances, query);

        return instances;
    }

    public ActivationInstance searchActivationInstance(ActivationQuery query) {
        // The process is looked up by the element id, not the activator id. The element is then
        // searched among the ordinary elements and the activator only among the enactment
        // elements.
        WorkflowProcess process = cache.getProcess(query.getElementId());
        WorkflowElement enactedProcessElement = findElement(process.getElements(), query.getElementId());
        WorkflowElement activator = findElement(process.getEnactmentElements(), query.getActivatorId());

        // Checked before any instance is built, so an unconnected activator throws and never
        // yields a result.
        validateConnection(activator, enactedProcessElement);
        ActivationInstance activationInstance = new ActivationInstance(process, enactedProcessElement, activator, query.getStagesUser(),
                query.getTitle());

        // Scripts are chosen by the activator's id, while libraries are the cache-wide list, the
        // same for every activator.
        activationInstance.setScripts(cache.getScriptsForActivatorUUID(activator.getId()));
        activationInstance.setLibraries(cache.getLibraries());
        return activationInstance;
    }

    /**
     * Linear scan that returns the first element whose id matches; both a null list and an absent
     * id throw.
     */
    private WorkflowElement findElement(@CheckForNull List<WorkflowElement> allElements, UUID elementId) {
        if (allElements == null) {
            throw new IllegalArgumentException("no elements found");
        }

        for (WorkflowElement element : allElements) {
            if (element.getId().equals(elementId)) {
                return element;
            }
        }

        throw new IllegalArgumentException("no element found with id " + elementId);
    }

    /**
     * Passes if any association of the activator targets the element, judged by the element's
     * equals; a null target simply does not match.
     */
    private void validateConnection(WorkflowElement activator, WorkflowElement element) {
        List<WorkflowElementAssociation> associations = activator.getAssociations();

        if (associations == null) {
            throw new IllegalArgumentException("activator " + activator + " has no associations");
        }

        for (WorkflowElementAssociation activatorAssociation : associations) {
            if (element.equals(activatorAssociation.getTarget())) {
                return;
            }
        }

        throw new IllegalArgumentException("activator " + activator + " not connected with element " + element);
    }
}
