/*
 * Wraps a work item type name and notes, once at construction, whether it equals the shared "any"
 * wildcard value; ANY is that wildcard.
 */
package de.welvenor.enactment.workflow.util;

import de.welvenor.processor.common.Constants;

import java.io.Serializable;

public final class WorkflowWorkproductType implements Serializable {

    public static final WorkflowWorkproductType ANY               = new WorkflowWorkproductType(Constants.Workflow.ATTRIBUTE_TYPE_VALUE_ANY);

    private static final long                   serialVersionUID = 1L;

    private final boolean                       any;

    private final String                        name;

    public WorkflowWorkproductType(final String name) {
        this.name = name;
        // The constant is the receiver of equals, so a null name gives a non-wildcard type.
        this.any = Constants.Workflow.ATTRIBUTE_TYPE_VALUE_ANY.equals(name);
    }

    public String getName() {
        return this.name;
    }

    public boolean isAny() {
        return this.any;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
