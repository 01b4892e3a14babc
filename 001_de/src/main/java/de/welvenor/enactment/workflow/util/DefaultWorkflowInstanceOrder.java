package de.welvenor.enactment.workflow.util;

import java.util.Comparator;

/**
 * Sorts ascending: TRANSITION (1) before SAVE (2), then by workproduct type, current state and
 * previous state, with CONCRETE (-1) before UNDEFINED (0) before ANY (1).
 */
public class DefaultWorkflowInstanceOrder implements Comparator<WorkflowInstance> {

    static final DefaultWorkflowInstanceOrder INSTANCE = new DefaultWorkflowInstanceOrder();


    @Override
    public int compare(WorkflowInstance w1, WorkflowInstance w2) {
	// compare workflow types
	int typeProprity = w1.getType().priority - w2.getType().priority;
	if (typeProprity != 0)
	    return typeProprity;

	for (int i = 0; i < 3; i++) {
	    WorkflowInstance.Order o1 = w1.getOrder(i);
	    WorkflowInstance.Order o2 = w2.getOrder(i);

	    int orderPriority = o1.priority - o2.priority;
	    if (orderPriority != 0)
		return orderPriority;
	}

	// both instances are equal by type and order, so we order by identity
	// hash code
	int w1Identity = System.identityHashCode(w1);
	int w2Identity = System.identityHashCode(w2);
	return w1Identity - w2Identity;
    }
}
