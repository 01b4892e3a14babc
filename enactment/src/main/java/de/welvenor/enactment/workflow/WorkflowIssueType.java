/*
 * A named issue type that knows whether it is the wildcard for every type.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeValue;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentAttributeValueV6;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.CheckForNull;

/**
 * An issue type is identified by its name alone.
 */
public final class WorkflowIssueType implements Serializable {

    /**
     * Same literal as Constants.Workflow.ATTRIBUTE_TYPE_VALUE_ANY.
     */
    public static final WorkflowIssueType ANY = new WorkflowIssueType(EnactmentAttributeValueV6.ANY_TYPE);

    private static final long serialVersionUID = 1L;

    private final boolean any;
    private final String name;

    /**
     * isAny is fixed once here from the name, since the name can't change later.
     */
    public WorkflowIssueType(@CheckForNull String name) {
        this.name = name;
        // A null name is never the wildcard; "any" is the version 6 form of "anyType".
        this.any = EnactmentAttributeValueV6.ANY_TYPE.equals(name) || EnactmentAttributeValue.ANY_TYPE.equals(name);
    }

    @CheckForNull
    public String getName() {
        return name;
    }

    public boolean isAny() {
        return any;
    }

    /**
     * Only the name counts, so "any" and "anyType" are not equal, although both report isAny as
     * true.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        return Objects.equals(name, ((WorkflowIssueType) o).name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, in line with equals treating two null names as equal.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Gives back the name itself, so the result is null for a null name.
        return name;
    }

}
