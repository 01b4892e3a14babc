/*
 * Orders workflow instances by integer attributes read from each instance's activator. The
 * depth-first order is compared first, then the sort key, and hash codes break any remaining tie.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.workflow.WorkflowConstants.AttributeKey;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;

import java.util.Comparator;
import java.util.Map;

final class DefaultWorkflowInstanceOrder implements Comparator<WorkflowInstance> {
    static final DefaultWorkflowInstanceOrder INSTANCE = new DefaultWorkflowInstanceOrder();

    @Override
    public int compare(final WorkflowInstance w1, final WorkflowInstance w2) {
        final WorkflowElement activator1 = w1.getActivator();
        final WorkflowElement activator2 = w2.getActivator();
        final Map<String, String> attr1 = WorkflowAttribute.toMap(activator1.getAttributes());
        final Map<String, String> attr2 = WorkflowAttribute.toMap(activator2.getAttributes());
        // Both attributes must be present and numeric, since a missing or non-numeric value makes
        // parseInt throw NumberFormatException. For depth orders 2 and 5 the difference is -3, so
        // the first instance sorts earlier.
        final int depthOrder1 = Integer.parseInt(attr1.get(AttributeKey.DEPTH_FIRST_ORDER));
        final int depthOrder2 = Integer.parseInt(attr2.get(AttributeKey.DEPTH_FIRST_ORDER));
        final int depthOrder = depthOrder1 - depthOrder2;
        if (depthOrder != 0) {
            return depthOrder;
        }
        final int sort1 = Integer.parseInt(attr1.get(AttributeKey.SORT_KEY));
        final int sort2 = Integer.parseInt(attr2.get(AttributeKey.SORT_KEY));
        final int sortOrder = sort1 - sort2;
        if (sortOrder != 0) {
            return sortOrder;
        }
        // Equal hash codes yield 0, which a sorted set treats as the same element.
        return Integer.compare(w1.hashCode(), w2.hashCode());
    }
}
