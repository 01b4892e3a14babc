/*
 * An immutable script or library with id, type, name and code, whose value equality covers all
 * four fields.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.message.scripting.Script;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * A script or library of a workflow, taken from an enactment script element.
 */
public final class WorkflowScript implements Script, Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final Type type;
    private final String name;
    private final String code;

    /**
     * No argument is checked, so any field may be null, and equals and hashCode allow for that.
     */
    public WorkflowScript(UUID id, Type type, String name, String code) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WorkflowScript that = (WorkflowScript) o;
        // Two scripts with the same id but different code are unequal, so a changed script counts
        // as a new value.
        return Objects.equals(id, that.id) && type == that.type && Objects.equals(name, that.name)
                && Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, type, name, code);
    }

    @Override
    public String toString() {
        // The code is left out of the text, unlike in equals.
        return "WorkflowScript{" + "id=" + id + ", type=" + type + ", name='" + name + '\'' + '}';
    }
}
