/*
 * Narrows the generic filter to workflow instances and provides two shared constants: one whose
 * accept returns true for every instance and one whose accept returns false for every instance,
 * for callers that must pass a filter but want no selection.
 */
package de.welvenor.enactment.executor.filter;

import de.welvenor.enactment.workflow.WorkflowInstance;

/**
 * Specialized {@link Filter} for {@link WorkflowInstance}s.
 */
public interface WorkflowInstanceFilter extends Filter<WorkflowInstance> {
    /**
     * Accepts all {@link WorkflowInstance}s.
     */
    public static WorkflowInstanceFilter ACCEPT_ALL = new WorkflowInstanceFilter() {
        @Override
        public boolean accept(final WorkflowInstance element) {
            return true;
        }
    };

    /**
     * Accepts no {@link WorkflowInstance}s.
     */
    public static WorkflowInstanceFilter ACCEPT_NONE = new WorkflowInstanceFilter() {
        @Override
        public boolean accept(final WorkflowInstance element) {
            return false;
        }
    };
}
