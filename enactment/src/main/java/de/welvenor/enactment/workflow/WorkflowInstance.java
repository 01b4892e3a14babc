/*
 * Holds one workflow match for an issue event: the operation type, the process, the event itself,
 * and four values read out of the event when the object is built. Script and library lists are
 * attached later through setters. The issue type and the start and end states are not stored; each
 * getter wraps them fresh from the event on every call. Equality and hashing cover every field,
 * including the two mutable lists.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowEvent;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.annotation.CheckForNull;

public class WorkflowInstance implements BaseInstance, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setLibraries runs, because no constructor fills it; the same holds for scripts
     * below.
     */
    private List<WorkflowScript> libraries;
    private List<WorkflowScript> scripts;

    private final String scriptParameters;
    private final WorkflowElement activator;

    private final WorkflowElement enactedProcessElement;

    private final WorkflowProcess process;
    private final OperationType operationType;

    private final WorkflowEvent event;

    private final WorkflowElement boundProcessElement;

    /**
     * The event must be non-null, since four fields are read from it here; boundProcessElement may
     * still come back null from it.
     */
    public WorkflowInstance(OperationType operationType, WorkflowProcess process, WorkflowEvent event) {
        this.operationType = operationType;
        this.event = event;
        this.process = process;
        this.enactedProcessElement = event.getEnactedProcessElement();
        this.activator = event.getActivator();
        this.scriptParameters = event.getScriptParameters();
        this.boundProcessElement = event.getBoundProcessElement();
    }

    public WorkflowElement getEnactedProcessElement() {
        return enactedProcessElement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WorkflowInstance that = (WorkflowInstance) o;

        // The lists are compared too, so the outcome can change once setScripts or setLibraries is
        // called on either side.
        if (!Objects.equals(libraries, that.libraries))
            return false;
        if (!Objects.equals(scripts, that.scripts))
            return false;
        if (!Objects.equals(scriptParameters, that.scriptParameters))
            return false;
        if (!Objects.equals(activator, that.activator))
            return false;
        if (!Objects.equals(enactedProcessElement, that.enactedProcessElement))
            return false;
        if (!Objects.equals(process, that.process))
            return false;
        // Enum constants are singletons, so comparing by identity is enough.
        if (operationType != that.operationType)
            return false;
        if (!Objects.equals(event, that.event))
            return false;
        return Objects.equals(boundProcessElement, that.boundProcessElement);
    }

    @Override
    public int hashCode() {
        // The mutable lists feed the hash, so set them before putting an instance into a
        // hash-based collection. With every field null the result stays 0, since each step is 31 *
        // 0 + 0.
        int result = libraries != null ? libraries.hashCode() : 0;
        result = 31 * result + (scripts != null ? scripts.hashCode() : 0);
        result = 31 * result + (scriptParameters != null ? scriptParameters.hashCode() : 0);
        result = 31 * result + (activator != null ? activator.hashCode() : 0);
        result = 31 * result + (enactedProcessElement != null ? enactedProcessElement.hashCode() : 0);
        result = 31 * result + (process != null ? process.hashCode() : 0);
        result = 31 * result + (operationType != null ? operationType.hashCode() : 0);
        result = 31 * result + (event != null ? event.hashCode() : 0);
        result = 31 * result + (boundProcessElement != null ? boundProcessElement.hashCode() : 0);
        return result;
    }

    public WorkflowProcess getProcess() {
        return process;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public WorkflowElement getActivator() {
        return activator;
    }

    @Override
    public String toString() {
        return "WorkflowInstance{" + "scriptParameters='" + scriptParameters + '\'' + ", activator=" + activator + ", libraries=" + libraries
                + ", scripts=" + scripts + ", processElement=" + enactedProcessElement + ", process=" + process + ", operationType=" + operationType
                + ", event=" + event + '}';
    }

    public String getScriptParameters() {
        return scriptParameters;
    }

    @Override
    public List<WorkflowScript> getLibraries() {
        return libraries;
    }

    @Override
    public List<WorkflowScript> getScripts() {
        return scripts;
    }

    public void setScripts(List<WorkflowScript> scripts) {
        this.scripts = scripts;
    }

    public void setLibraries(List<WorkflowScript> libraries) {
        this.libraries = libraries;
    }

    public WorkflowEvent getEvent() {
        return event;
    }

    /**
     * A new wrapper is built on each call; two calls still compare equal because
     * WorkflowIssueState equality looks only at the name.
     */
    public WorkflowIssueType getIssueType() {
        return new WorkflowIssueType(event.getIssueType());
    }

    /**
     * Built the same way as getIssueType, wrapping the event's start state as a plain named state
     * with no groups.
     */
    public WorkflowIssueState getStartState() {
        return new WorkflowIssueState(event.getStartState());
    }

    public WorkflowIssueState getEndState() {
        return new WorkflowIssueState(event.getEndState());
    }

    /**
     * Only SAVE is defined, with priority 1; the field is package-private, so only code in this
     * package can read it.
     */
    public enum OperationType {
        SAVE(1);

        final int priority;

        OperationType(int priority) {
            this.priority = priority;
        }
    }

    /**
     * May be null; it is whatever the event returned when this instance was constructed.
     */
    @CheckForNull
    public WorkflowElement getBoundProcessElement() {
        return boundProcessElement;
    }
}
