/*
 * Keeps a registry from activator type to ElementBuilder for one enactment system, whose type
 * string appears only in debug log lines. A lookup for an unregistered activator type returns null
 * and logs at debug level.
 */
package de.welvenor.enactment.workflow.element;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementBuilderCollection {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElementBuilderCollection.class);

    private final Map<String, ElementBuilder> elementBuilderMap = new HashMap<>();
    private final String type;

    public ElementBuilderCollection(String type) {
        this.type = type;
    }

    @CheckForNull
    public ElementBuilder getElementBuilder(@CheckForNull String activatorType) {
        // HashMap accepts a null key, so a null activatorType finds whatever was registered under
        // null, usually nothing.
        ElementBuilder elementBuilder = elementBuilderMap.get(activatorType);
        if (elementBuilder == null) {
            LOGGER.debug("The enactment system of type [" + type + "] does not have an element builder for activator " +
                    "with type [" + activatorType + "]");
        }
        return elementBuilder;
    }

    public void addElementBuilder(String activatorType, ElementBuilder elementBuilder) {
        // put returns the builder it replaced; that decides between Added and Updated in the log,
        // and the last registration for a type wins.
        ElementBuilder previous = elementBuilderMap.put(activatorType, elementBuilder);

        String opString = (previous == null) ? "Added" : "Updated";

        LOGGER.debug(opString + " element builder for enactment system [" + type + "] " +
                "for activator type [" + activatorType + "]");
    }
}
