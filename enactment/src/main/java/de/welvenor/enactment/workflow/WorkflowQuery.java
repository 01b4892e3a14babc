/*
 * Immutable criteria for a workflow instance search: issue type, optional previous state, current
 * state, optional element id and operation type. Each query gets a random id at construction, so
 * two queries with identical criteria still differ by id. equals is not overridden, so queries
 * compare by identity.
 */
package de.welvenor.enactment.workflow;

import java.util.UUID;

import javax.annotation.CheckForNull;

public final class WorkflowQuery {

    private final WorkflowInstance.OperationType operationType;

    private final WorkflowIssueState currentState;

    private final UUID elementId;

    private final UUID id;

    private final WorkflowIssueState previousState;

    private final WorkflowIssueType type;

    /**
     * Only previousState and elementId may be null; the other arguments fall under the package's
     * non-null default.
     */
    public WorkflowQuery(WorkflowIssueType type, @CheckForNull WorkflowIssueState previousState, WorkflowIssueState currentState,
            @CheckForNull UUID elementId, WorkflowInstance.OperationType operationType) {
        this.type = type;
        this.previousState = previousState;
        this.currentState = currentState;
        this.elementId = elementId;
        this.operationType = operationType;

        this.id = UUID.randomUUID();
    }

    public WorkflowIssueState getCurrentState() {
        return currentState;
    }

    @CheckForNull
    public UUID getElementId() {
        return elementId;
    }

    public UUID getId() {
        return id;
    }

    @CheckForNull
    public WorkflowIssueState getPreviousState() {
        return previousState;
    }

    public WorkflowIssueType getType() {
        return type;
    }

    public WorkflowInstance.OperationType getOperationType() {
        return operationType;
    }

    @Override
    public String toString() {
        return "WorkflowQuery [id=" + id + ", currentState=" + currentState + ", elementId=" + elementId + ", previousState=" + previousState
                + ", type=" + type + "]";
    }

}
