package de.welvenor.enactment.converter.process;

import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentType;
import de.welvenor.enactment.workflow.element.ElementBuilder;
import de.welvenor.enactment.workflow.element.ElementBuilderCollection;
import de.welvenor.enactment.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lets the element builder of each activator's subtype add the elements the enactment system
 * needs, e.g. the generated scripts.
 */
public final class ElementGenerator {

    public static void generateElements(List<WorkflowElement> processElements, List<WorkflowElement> enactmentElements,
                                        ElementBuilderCollection elementBuilderCollection) {
        Map<String, WorkflowElement> createdElements = new HashMap<>();
        // a copy, since the builders append to the enactment elements
        for (WorkflowElement activator : new ArrayList<>(enactmentElements)) {
            if (!EnactmentType.ACTIVATOR.equals(activator.getType())) {
                continue;
            }
            ElementBuilder elementBuilder = elementBuilderCollection.getElementBuilder(activator.getSubtype());
            if (elementBuilder != null) {
                elementBuilder.buildElements(activator, processElements, enactmentElements, createdElements);
            }
        }
    }

    private ElementGenerator() {
    }
}
