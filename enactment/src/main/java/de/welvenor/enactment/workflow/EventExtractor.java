/*
 * Turns cached workflow events into workflow instances that match a query. extract takes the
 * events cached for the query's operation type and keeps those that pass four predicates in turn:
 * issue type, process binding, start state and end state. For each survivor it builds an instance
 * with its process, its activator's scripts and the shared libraries, and adds it to the caller's
 * sorted set. Each predicate logs a debug line for every event it drops.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowEvent;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventExtractor.class);

    /**
     * Source of events, processes, scripts and libraries; this class only reads it.
     */
    private final WorkflowCache cache;

    public EventExtractor(final WorkflowCache cache) {
        this.cache = cache;
    }

    public void extract(SortedSet<WorkflowInstance> result, WorkflowQuery query) {
        final WorkflowInstance.OperationType operationType = query.getOperationType();

        // Returns an empty set when no events exist for this operation type, so the loop adds
        // nothing.
        final Set<WorkflowEvent> workflowEvents = cache.getEvents(operationType);

        final Set<WorkflowEvent> filteredEvents = filterEvents(workflowEvents, query);

        for (final WorkflowEvent event : filteredEvents) {
            // getProcess throws IllegalArgumentException if the enacted process element was not
            // cached.
            final WorkflowProcess process = cache.getProcess(event.getEnactedProcessElement());
            final WorkflowInstance instance = new WorkflowInstance(operationType, process, event);
            // Events receive their activator while the cache loads, so this activator id keys the
            // script list built for it.
            instance.setScripts(cache.getScriptsForActivatorUUID(event.getActivator().getId()));
            instance.setLibraries(cache.getLibraries());
            // Instances are ordered by the set's own comparator, and one that compares equal to an
            // existing member is not added.
            result.add(instance);
        }
    }

    private Set<WorkflowEvent> filterEvents(Set<WorkflowEvent> workflowEvents, WorkflowQuery query) {
        final WorkflowIssueState queryStartState = query.getPreviousState();
        final WorkflowIssueState queryEndState = query.getCurrentState();
        final UUID queryElementId = query.getElementId();
        final WorkflowIssueType queryIssueType = query.getType();

        // Stream filters run in this order, so an event is logged only by the first predicate that
        // rejects it.
        return workflowEvents.stream()
                .filter(filterType(queryIssueType))
                .filter(filterProcessBound(queryElementId))
                .filter(filterStartState(queryStartState))
                .filter(filterEndState(queryEndState))
                .collect(Collectors.toSet());

    }

    private Predicate<WorkflowEvent> filterStartState(@CheckForNull WorkflowIssueState queryStartState) {
        return event -> {
            final WorkflowIssueState eventStartState = new WorkflowIssueState(event.getStartState(), event.isStartStateGroup());

            final boolean keep = keepStartState(eventStartState, queryStartState);
            if (!keep) {
                LOGGER.debug("Event " + event + " was filtered. QueryStartState: "
                        + queryStartState + " EventStartState: " + eventStartState);
            }
            return keep;
        };
    }

    private Predicate<WorkflowEvent> filterEndState(WorkflowIssueState queryEndState) {
        return event -> {
            final WorkflowIssueState eventEndState = new WorkflowIssueState(event.getEndState(), event.isEndStateGroup());

            final boolean keep = keepEndState(eventEndState, queryEndState);
            if (!keep) {
                LOGGER.debug("Event " + event + " was filtered. QueryEndState: "
                        + queryEndState + " EventEndState: " + eventEndState);
            }
            return keep;
        };
    }

    /**
     * End-state rule: an event end state of any or exists keeps the event. A group state keeps it
     * when the query's groups include the group name; otherwise the two states must be equal.
     */
    private boolean keepEndState(WorkflowIssueState eventEndState, WorkflowIssueState queryEndState) {
        if (!eventEndState.isAnyState() && !eventEndState.isExistsState()) {

            if (eventEndState.isGroup()) {
                final Set<String> groups = queryEndState.getGroups();
                return groups.contains(eventEndState.getName());
            }

            return eventEndState.equals(queryEndState);
        }
        return true;
    }

    /**
     * Start-state rule: an event start state of any always matches. A missing query start state,
     * or one that is the not-exists state, matches only events whose start state is also the
     * not-exists state.
     */
    private boolean keepStartState(WorkflowIssueState eventStartState, @CheckForNull WorkflowIssueState queryStartState) {
        if (eventStartState.isAnyState()) {
            return true;
        }

        if (queryStartState != null && !queryStartState.isNotExistsState()) {
            // With a real query start state, an event that asks only that some state exists
            // matches.
            if (eventStartState.isExistsState() && !queryStartState.isNotExistsState()) {
                return true;
            }

            // For a group start state, the event's state name must appear among the query state's
            // groups.
            if (eventStartState.isGroup()) {
                final Set<String> groups = queryStartState.getGroups();
                return groups.contains(eventStartState.getName());
            }

            return eventStartState.equals(queryStartState);
        } else {
            return eventStartState.isNotExistsState();
        }
    }

    /**
     * An event without a bound process element passes. A bound one passes only when its id equals
     * the query element id, so a null query id drops every bound event.
     */
    private Predicate<WorkflowEvent> filterProcessBound(@CheckForNull UUID queryElementId) {
        return event -> {
            boolean keep = true;
            final WorkflowElement boundProcessElement = event.getBoundProcessElement();

            if (boundProcessElement != null) {
                final UUID eventElementId = boundProcessElement.getId();
                keep = eventElementId.equals(queryElementId);
                if (!keep) {
                    LOGGER.debug("Event " + event + " was filtered. QueryUUID: " + queryElementId + " EventUUID: "
                            + eventElementId);
                }
            }
            return keep;
        };
    }

    private Predicate<WorkflowEvent> filterType(WorkflowIssueType queryIssueType) {
        return event -> {
            final WorkflowIssueType eventIssueType = new WorkflowIssueType(event.getIssueType());

            final boolean keep = keepType(eventIssueType, queryIssueType);
            if (!keep) {
                LOGGER.debug("Event " + event + " was filtered. QueryType: " + queryIssueType + " EventType: "
                        + eventIssueType);
            }
            return keep;
        };
    }

    /**
     * An event of any issue type matches every query; otherwise the types must be equal.
     */
    private boolean keepType(WorkflowIssueType eventIssueType, WorkflowIssueType queryIssueType) {
        if (eventIssueType.isAny()) {
            return true;
        }
        return eventIssueType.equals(queryIssueType);
    }
}
