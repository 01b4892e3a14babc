/*
 * Registry from activator type to EventBuilder for one enactment system, like the element builder
 * registry except that a missing builder is logged as a warning, not at debug level.
 */
package de.welvenor.enactment.workflow.event;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBuilderCollection {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventBuilderCollection.class);

    private final Map<String, EventBuilder> eventBuilderMap = new HashMap<>();
    private final String type;

    public EventBuilderCollection(String type) {
        this.type = type;
    }

    @CheckForNull
    public EventBuilder getEventBuilder(String activatorType) {
        // An unregistered type yields null, which callers have to check for.
        EventBuilder eventBuilder = eventBuilderMap.get(activatorType);
        if (eventBuilder == null) {
            LOGGER.warn("The enactment system of type [" + type + "] does not have a handler for activator " +
                    "with type [" + activatorType + "]");
        }
        return eventBuilder;
    }

    public void addEventBuilder(String activatorType, EventBuilder eventBuilder) {
        // put returns the replaced builder, choosing Added or Updated for the log; the last
        // registration wins.
        EventBuilder previous = eventBuilderMap.put(activatorType, eventBuilder);

        String opString = (previous == null) ? "Added" : "Updated";

        LOGGER.debug(opString + " event builder for enactment system [" + type + "] " +
                "for activator type [" + activatorType + "]");
    }
}
