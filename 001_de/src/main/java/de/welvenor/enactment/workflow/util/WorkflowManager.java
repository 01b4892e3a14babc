package de.welvenor.enactment.workflow.util;

import de.welvenor.enactment.workflow.model.Workflow;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.CheckForNull;

/**
 * The class comprises utility operations related to the complete workflows.
 *
 */
public class WorkflowManager {
    private final WorkflowCache cache;

    private final AbstractWorkflowExtractor[] extractors;


    public WorkflowManager(Workflow workflow) {
	// Activity and save associations use type "input"; script associations use "output".
	cache = WorkflowCache.load(workflow, "input", "output"); //$NON-NLS-1$ //$NON-NLS-2$
	// Both extractors fill one set. Save instances are added first, but the comparator, not
	// insertion order, decides iteration order.
	extractors = new AbstractWorkflowExtractor[] { new SaveWorkflowExtractor(cache), new TransitionWorkflowExtractor(cache) };
    }


    /**
     * Gets the workflow set in this manager.
     *
     * @return the workflow set in this manager.
     */
    public Workflow getWorkflow() {
	return cache.getWorkflow();
    }


    /**
     * Retrieves all workflow instances that refer to the specified workproduct
     * type directed into the specified state. The instances are stored in a
     * sorted set ordered by {@link DefaultWorkflowInstanceOrder}.
     *
     * @param type
     *            the bounding workproduct type
     * @param previousState
     *            the previous state; without it no transition instances are
     *            returned
     * @param currentState
     *            the current state
     * @param workflowElementId
     *            if not null, the workproduct with this id is accepted even
     *            if it is not a generic type
     *
     * @return all workflow instances
     */
    public SortedSet<WorkflowInstance> getWorkflowInstances(WorkflowWorkproductType type, @CheckForNull WorkflowState previousState, WorkflowState currentState, @CheckForNull UUID workflowElementId) {
	// TreeSet detects duplicates through the comparator alone, not through equals.
	SortedSet<WorkflowInstance> instances = new TreeSet<WorkflowInstance>(DefaultWorkflowInstanceOrder.INSTANCE);
	for (AbstractWorkflowExtractor extractor : extractors) {
	    extractor.extract(instances, type, previousState, currentState, workflowElementId);
	}

	return instances;
    }

}
