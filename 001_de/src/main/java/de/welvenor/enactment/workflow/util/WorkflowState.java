/*
 * Holds a workflow state as a name plus an optional set of group names. The constructor sets the
 * wildcard flag once, by comparing the name with the shared "any" value. ANY is that wildcard,
 * with no groups.
 */
package de.welvenor.enactment.workflow.util;

import de.welvenor.processor.common.Constants;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public final class WorkflowState implements Serializable {

    /**
     * The one-argument constructor uses this shared, immutable empty set, so its groups are never
     * null.
     */
    private static final Set<String>         DUMMY_GROUP = Collections.emptySet();

    public static final WorkflowState        ANY         = new WorkflowState(Constants.Workflow.ATTRIBUTE_STATE_VALUE_ANY);

    private static final long                serialVersionUID       = 1L;

    private final boolean                    any;

    private final Set<String>                groups;

    private final String                     name;

    public WorkflowState(final String name) {
        this(name, WorkflowState.DUMMY_GROUP);
    }

    /**
     * Keeps the caller's set by reference. A null name simply leaves any false.
     */
    public WorkflowState(final String name, final Set<String> groups) {
        this.name = name;
        this.groups = groups;
        this.any = Constants.Workflow.ATTRIBUTE_STATE_VALUE_ANY.equals(name);
    }

    public Set<String> getGroups() {
        return this.groups;
    }

    public String getName() {
        return this.name;
    }

    public boolean isAny() {
        return this.any;
    }

    @Override
    public String toString() {
        // Prints only the name when there are no groups, otherwise the name and the set, e.g.
        // "open [g1, g2]".
        return this.groups.isEmpty() ? this.name : this.name + " " + this.groups;
    }

}
