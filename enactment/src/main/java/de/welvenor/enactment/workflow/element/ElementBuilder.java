/*
 * Declares one callback that receives an activator, the process and enactment element lists, and a
 * string-keyed element map supplied by the caller.
 */
package de.welvenor.enactment.workflow.element;

import de.welvenor.enactment.workflow.model.WorkflowElement;

import java.util.List;
import java.util.Map;

public interface ElementBuilder {
    void buildElements(WorkflowElement activator,
                       List<WorkflowElement> processElements,
                       List<WorkflowElement> enactmentElements,
                       Map<String, WorkflowElement> createdElementsCache);
}
