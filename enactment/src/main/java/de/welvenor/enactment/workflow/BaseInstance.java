package de.welvenor.enactment.workflow;

import java.util.List;

/**
 * Common view of instances that carry WorkflowScripts: the scripts and libraries needed to run them.
 */
public interface BaseInstance {
    /**
     * Returns all required libraries for this {@link BaseInstance}
     *
     * @return a list of all needed libraries
     */
    List<WorkflowScript> getLibraries();

    /**
     * Returns all scripts for this {@link BaseInstance}
     *
     * @return a list of all scripts
     */
    List<WorkflowScript> getScripts();
}
