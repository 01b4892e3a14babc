/*
 * Holds an immutable workflow state value: a name, an optional set of group names, and a flag that
 * records whether the name is the `any` wildcard.
 */
package de.welvenor.enactment.workflow;

import static de.welvenor.enactment.message.Constants.Workflow.ATTRIBUTE_STATE_VALUE_ANY;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public final class WorkflowState implements Serializable {

    /**
     * This immutable empty set is shared by every state created without groups.
     */
    private static final Set<String> DUMMY_GROUP = Collections.emptySet();
    private static final long serialVersionUID = 1L;

    public final static WorkflowState ANY = new WorkflowState(ATTRIBUTE_STATE_VALUE_ANY);

    private final boolean any;
    private final Set<String> groups;
    private final String name;

    public WorkflowState(String name) {
        this(name, DUMMY_GROUP);
    }

    public WorkflowState(String name, Set<String> groups) {
        this.name = name;
        this.groups = groups;
        // The flag is fixed at construction by comparing with the wildcard literal. A null name
        // gives false.
        this.any = ATTRIBUTE_STATE_VALUE_ANY.equals(name);
    }

    public Set<String> getGroups() {
        return groups;
    }

    public String getName() {
        return name;
    }

    public boolean isAny() {
        return any;
    }

    @Override
    public String toString() {
        // For example, `draft` prints as `draft`, while `draft` with group `open` prints as
        // `draft([open])`.
        return groups.isEmpty() ? name : (name + "(" + groups + ")");
    }

}
