package de.welvenor.enactment.executor.filter;

import de.welvenor.enactment.workflow.WorkflowQuery;

/**
 * Specialized {@link Filter} for {@link WorkflowQuery}s.
 */
public interface WorkflowQueryFilter extends Filter<WorkflowQuery> {
    /**
     * Accepts all {@link WorkflowQuery}s.
     */
    public static WorkflowQueryFilter ACCEPT_ALL = new WorkflowQueryFilter() {
        // Never reads the query, so any argument, including null, yields true.
        @Override
        public boolean accept(final WorkflowQuery element) {
            return true;
        }
    };

    /**
     * Accepts no {@link WorkflowQuery}s.
     */
    public static WorkflowQueryFilter ACCEPT_NONE = new WorkflowQueryFilter() {
        // Rejects every query without looking at what it contains.
        @Override
        public boolean accept(final WorkflowQuery element) {
            return false;
        }
    };
}
