package de.welvenor.enactment.workflow;

import java.io.Serializable;

public final class WorkflowWorkproductType implements Serializable {

    /**
     * Same literal as Constants.Workflow.ATTRIBUTE_TYPE_VALUE_ANY. equals is not overridden, so
     * types compare by identity.
     */
    public static final WorkflowWorkproductType ANY = new WorkflowWorkproductType("any");

    private static final long serialVersionUID = 1L;

    private final boolean any;
    private final String name;

    public WorkflowWorkproductType(String name) {
        this.name = name;
        // A null name is never the wildcard.
        this.any = "any".equals(name);
    }

    public String getName() {
        return name;
    }

    public boolean isAny() {
        return any;
    }

    @Override
    public String toString() {
        return name;
    }

}
