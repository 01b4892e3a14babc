/*
 * Names an issue state for workflow matching, optionally flagged as a group and carrying a set of
 * group names. Three reserved names from EnactmentAttributeValue, plus a version 6 any-state name,
 * are exposed as shared constants. The isAnyState, isExistsState and isNotExistsState checks
 * compare the name against those reserved names. Equality and hashing use the name alone.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeValue;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeValueV6;

import java.io.Serializable;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.annotation.CheckForNull;

public final class WorkflowIssueState implements Serializable {

    public static final WorkflowIssueState ANY_STATE;

    /**
     * Initialised in declaration order before the static block runs; that block fills the other
     * three constants.
     */
    public static final WorkflowIssueState ANY_STATE_V6 = new WorkflowIssueState(EnactmentAttributeValueV6.ANY_STATE);
    public static final WorkflowIssueState NOT_EXISTS_STATE;
    public static final WorkflowIssueState EXISTS_STATE;
    private static final long serialVersionUID = 1L;

    static {
        ANY_STATE = new WorkflowIssueState(EnactmentAttributeValue.ANY_STATE);
        EXISTS_STATE = new WorkflowIssueState(EnactmentAttributeValue.EXISTS_STATE);
        NOT_EXISTS_STATE = new WorkflowIssueState(EnactmentAttributeValue.NOT_EXISTS_STATE);
    }

    private final boolean isGroup;
    /**
     * Stored by reference exactly as passed in; the constructors without a set use the immutable
     * empty set.
     */
    private final Set<String> groups;
    private final String name;

    public WorkflowIssueState(@CheckForNull String name) {
        this(name, false, Collections.emptySet());
    }

    public WorkflowIssueState(@CheckForNull String name, boolean isGroup) {
        this(name, isGroup, Collections.emptySet());
    }

    public WorkflowIssueState(@CheckForNull String name, Set<String> groups) {
        this(name, false, groups);
    }

    public WorkflowIssueState(@CheckForNull String name, boolean isGroup, Set<String> groups) {
        this.name = name;
        this.isGroup = isGroup;
        this.groups = groups;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public Set<String> getGroups() {
        return groups;
    }

    @CheckForNull
    public String getName() {
        return name;
    }

    /**
     * Either naming counts as any-state. The constant's equals is called with name as the
     * argument, so a null name yields false instead of throwing.
     */
    public boolean isAnyState() {
        return EnactmentAttributeValueV6.ANY_STATE.equals(name) // version 6 workflows
                || EnactmentAttributeValue.ANY_STATE.equals(name);
    }

    public boolean isExistsState() {
        return EnactmentAttributeValue.EXISTS_STATE.equals(name);
    }

    public boolean isNotExistsState() {
        return EnactmentAttributeValue.NOT_EXISTS_STATE.equals(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WorkflowIssueState that = (WorkflowIssueState) o;

        // isGroup and groups are ignored, so new WorkflowIssueState("a", true) equals new
        // WorkflowIssueState("a"), and both hash alike.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "WorkflowIssueState{" + "isGroup=" + isGroup + ", groups=" + groups + ", name='" + name + '\'' + '}';
    }
}
