/*
 * Result of an activation search: the process, the element being enacted, the activator that
 * triggers it, the user name and a title, all fixed at construction. Script and library lists are
 * attached afterwards. WorkflowManager.searchActivationInstance builds it only after confirming
 * the activator is associated with the element, then fills both lists. Equality and hashing span
 * all seven fields, the lists included.
 */
package de.welvenor.enactment.workflow.activation;

import de.welvenor.enactment.workflow.BaseInstance;
import de.welvenor.enactment.workflow.WorkflowScript;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.io.Serializable;
import java.util.List;

public class ActivationInstance implements BaseInstance, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both lists stay null until their setters run.
     */
    private List<WorkflowScript> libraries;
    private List<WorkflowScript> scripts;

    private final WorkflowElement activator;

    private final WorkflowElement enactedProcessElement;

    private final WorkflowProcess process;

    private final String stagesUser;

    private final String title;

    /**
     * No argument is checked here; every value is stored as given.
     */
    public ActivationInstance(WorkflowProcess process, WorkflowElement enactedProcessElement, WorkflowElement activator, String stagesUser,
            String title) {
        this.process = process;
        this.enactedProcessElement = enactedProcessElement;
        this.activator = activator;
        this.stagesUser = stagesUser;
        this.title = title;
    }

    public WorkflowElement getEnactedProcessElement() {
        return enactedProcessElement;
    }

    public WorkflowProcess getProcess() {
        return process;
    }

    public WorkflowElement getActivator() {
        return activator;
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

    public String getStagesUser() {
        return stagesUser;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // Starting at 1 keeps an all-null instance from hashing to 0: seven multiplications give
        // 31^7, which wraps in int arithmetic to 1742810335.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((activator == null) ? 0 : activator.hashCode());
        result = prime * result + ((enactedProcessElement == null) ? 0 : enactedProcessElement.hashCode());
        // The lists contribute through List.hashCode, so a hash taken before setScripts or
        // setLibraries differs from one taken after.
        result = prime * result + ((libraries == null) ? 0 : libraries.hashCode());
        result = prime * result + ((process == null) ? 0 : process.hashCode());
        result = prime * result + ((scripts == null) ? 0 : scripts.hashCode());
        result = prime * result + ((stagesUser == null) ? 0 : stagesUser.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ActivationInstance other = (ActivationInstance) obj;
        // Each field is compared null-safely: two nulls match, a null against a value does not,
        // and otherwise the field's own equals decides.
        if (activator == null) {
            if (other.activator != null)
                return false;
        } else if (!activator.equals(other.activator))
            return false;
        if (enactedProcessElement == null) {
            if (other.enactedProcessElement != null)
                return false;
        } else if (!enactedProcessElement.equals(other.enactedProcessElement))
            return false;
        // Lists compare element by element in order, per the List contract, so equal contents in a
        // different order do not match.
        if (libraries == null) {
            if (other.libraries != null)
                return false;
        } else if (!libraries.equals(other.libraries))
            return false;
        if (process == null) {
            if (other.process != null)
                return false;
        } else if (!process.equals(other.process))
            return false;
        if (scripts == null) {
            if (other.scripts != null)
                return false;
        } else if (!scripts.equals(other.scripts))
            return false;
        if (stagesUser == null) {
            if (other.stagesUser != null)
                return false;
        } else if (!stagesUser.equals(other.stagesUser))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ActivationInstance [libraries=" + libraries + ", scripts=" + scripts + ", activator=" + activator + ", enactedProcessElement="
                + enactedProcessElement + ", process=" + process + ", stagesUser=" + stagesUser + ", title=" + title + "]";
    }

}
