/*
 * Indexes a workflow once so that later lookups need no walk through its processes. load visits
 * each process's elements and enactment elements, and for each element records its attribute map,
 * its owning process, its associations, any scripts and whether it is an activator. It then builds
 * each activator's script list from its enactment/augments associations and finally groups the
 * process's events by operation type. Scripts and associations are cached before the activator
 * script lists are built, because those lists look up both.
 */
package de.welvenor.enactment.workflow;

import de.welvenor.enactment.message.scripting.Script;
import de.welvenor.enactment.workflow.WorkflowConstants.AssociationSubType;
import de.welvenor.enactment.workflow.WorkflowConstants.AssociationType;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentScriptSubtype;
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentType;
import de.welvenor.enactment.workflow.WorkflowInstance.OperationType;
import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.enactment.workflow.model.WorkflowAttribute;
import de.welvenor.enactment.workflow.model.WorkflowElement;
import de.welvenor.enactment.workflow.model.WorkflowElementAssociation;
import de.welvenor.enactment.workflow.model.WorkflowEvent;
import de.welvenor.enactment.workflow.model.WorkflowEventContainer;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;

final class WorkflowCache {
    static WorkflowCache load(final Workflow workflow) {
        final WorkflowCache cache = new WorkflowCache(workflow);

        // A workflow without processes yields an empty cache.
        Set<WorkflowProcess> processes = workflow.getProcesses();
        if (processes == null) {
            return cache;
        }

        for (final WorkflowProcess process : processes) {
            List<WorkflowElement> elements = process.getElements();
            // A process missing either element list is skipped whole, including its events.
            if (elements == null) {
                continue;
            }

            List<WorkflowElement> enactmentElements = process.getEnactmentElements();
            if (enactmentElements == null) {
                continue;
            }

            List<WorkflowElement> allElements = new ArrayList<>(elements.size() + enactmentElements.size());
            allElements.addAll(elements);
            allElements.addAll(enactmentElements);

            // Each element passes through all five cachers. Element ids key the id-based maps, so
            // a repeated id overwrites earlier entries.
            for (final WorkflowElement element : allElements) {
                cache.cacheAttributes(element);
                cache.cacheProcess(element, process);
                cache.cacheAssociations(element);
                cache.cacheScripts(element);
                cache.cacheActivators(element);
            }

            // activatorCache accumulates over processes, so this pass rebuilds the script lists
            // for every activator seen so far. It replaces earlier lists with ones that see all
            // scripts cached up to this point.
            for (final WorkflowElement activator : cache.activatorCache) {
                cache.cacheActivatorScripts(activator);
            }

            List<WorkflowEventContainer> eventContainers = process.getEventContainers();
            // Events are cached after the activators, and only for processes that have event
            // containers.
            if (eventContainers == null) {
                continue;
            }

            for (final WorkflowEventContainer container : eventContainers) {
                cache.cacheEvents(container);
            }
        }

        return cache;
    }

    private final Set<WorkflowElement> activatorCache = new HashSet<>();
    private final Map<UUID, List<WorkflowScript>> activatorScriptCache = new HashMap<>();
    private final List<WorkflowScript> libraryCache = new ArrayList<>();
    private final Map<UUID, WorkflowScript> scriptCache = new HashMap<>();
    /**
     * Keys join the element id, association type and subtype into one string, for example an id
     * followed by "_enactment" and then "augments".
     */
    private final Map<String, Set<WorkflowElementAssociation>> associationCache = new HashMap<>();
    private final Map<UUID, Map<String, String>> attributesCache = new HashMap<>();
    private final Map<UUID, WorkflowProcess> processCache = new HashMap<>();
    private final Workflow workflow;
    /**
     * Events grouped by operation type; filled in cacheEvents and read by getEvents.
     */
    private final Map<WorkflowInstance.OperationType, Set<WorkflowEvent>> eventsCache = new HashMap<>();

    private WorkflowCache(final Workflow workflow) {
        this.workflow = workflow;
    }

    private void cacheActivators(final WorkflowElement element) {
        if (EnactmentType.ACTIVATOR.equals(element.getType())) {
            activatorCache.add(element);
        }
    }

    private void cacheActivatorScripts(WorkflowElement element) {
        // same key layout as built in cacheAssociations: id + association type + association subtype
        String associationCacheKey = element.getId() + AssociationType.ENACTMENT + AssociationSubType.AUGMENTS;

        // An activator with no such associations gets an empty script list.
        Set<WorkflowElementAssociation> associations = associationCache.get(associationCacheKey);
        List<WorkflowScript> associatedScripts = new ArrayList<>();
        if (associations != null) {
            // Keeps targets that are enactment scripts of the script subtype and swaps each for
            // its cached WorkflowScript. A target whose content was null was never cached and maps
            // to null.
            associatedScripts = associations.stream()
                    .map(WorkflowElementAssociation::getTarget)
                    .filter(target -> EnactmentType.SCRIPT.equals(target.getType())
                            && EnactmentScriptSubtype.SCRIPT.equals(target.getSubtype()))
                    .map(workflowElement -> scriptCache.get(workflowElement.getId()))
                    .collect(Collectors.toList());
        }

        activatorScriptCache.put(element.getId(), associatedScripts);
    }

    private void cacheScripts(final WorkflowElement element) {
        final String type = element.getType();
        final String subtype = element.getSubtype();

        if (EnactmentType.SCRIPT.equals(type)) {
            final String scriptContent = element.getScriptContent();
            final String name = element.getName();
            final UUID elementId = element.getId();

            // Scripts without content are not cached at all, so they appear neither as libraries
            // nor as scripts.
            if (scriptContent == null) {
                return;
            }

            // Libraries go into a list, so a repeated id adds another entry, while scripts are
            // keyed by id and overwrite. Other subtypes, such as folder, are ignored.
            if (EnactmentScriptSubtype.LIBRARY.equals(subtype)) {
                libraryCache.add(new WorkflowScript(elementId, Script.Type.LIBRARY, name, scriptContent));
            } else if (EnactmentScriptSubtype.SCRIPT.equals(subtype)) {
                scriptCache.put(elementId, new WorkflowScript(elementId, Script.Type.SCRIPT, name, scriptContent));
            }
        }
    }

    private void cacheEvents(final WorkflowEventContainer container) {
        final List<WorkflowEvent> events = container.getEvents();

        for (final WorkflowEvent event : events) {
            // The container's activator is copied onto each event so that extraction can later
            // look up that activator's scripts.
            event.setActivator(container.getActivator());
            // valueOf throws IllegalArgumentException when the event's operation type name is not
            // an OperationType constant.
            OperationType operationType = OperationType.valueOf(event.getOperationType());
            eventsCache.computeIfAbsent(operationType, k -> new HashSet<>()).add(event);
        }
    }

    private void cacheAssociations(WorkflowElement element) {
        final List<WorkflowElementAssociation> associations = element.getAssociations();
        if (associations == null) {
            return;
        }
        final UUID id = element.getId();

        for (final WorkflowElementAssociation association : associations) {
            final String key = id + association.getType() + association.getSubtype();
            associationCache.computeIfAbsent(key, k -> new HashSet<>()).add(association);
        }
    }

    private void cacheAttributes(final WorkflowElement element) {
        attributesCache.put(element.getId(), WorkflowAttribute.toMap(element.getAttributes()));
    }

    private void cacheProcess(final WorkflowElement element, final WorkflowProcess process) {
        processCache.put(element.getId(), process);
    }

    /**
     * Returns the cached map itself, or an empty immutable map for a null element or one that was
     * never cached.
     */
    Map<String, String> getAttributes(@CheckForNull final WorkflowElement element) {
        if (element == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> attributes = attributesCache.get(element.getId());

        if (attributes == null) {
            return Collections.emptyMap();
        }

        return attributes;
    }

    @CheckForNull
    String getAttributeValue(@CheckForNull final WorkflowElement element, final String key) {
        if (element == null) {
            return null;
        }

        return getAttributes(element).get(key);
    }

    WorkflowProcess getProcess(final WorkflowElement element) {
        return getProcess(element.getId());
    }

    /**
     * Throws IllegalArgumentException instead of returning null, so callers never receive a null
     * process.
     */
    WorkflowProcess getProcess(final UUID elementId) {
        WorkflowProcess process = processCache.get(elementId);
        if (process == null) {
            throw new IllegalArgumentException("no process for element with id: " + elementId);
        }
        return process;
    }

    Workflow getWorkflow() {
        return workflow;
    }

    public Set<WorkflowEvent> getEvents(OperationType operationType) {
        // An operation type with no events gets an empty set, which is stored in the cache and
        // returned live.
        return eventsCache.computeIfAbsent(operationType, k -> new HashSet<>());
    }

    public List<WorkflowScript> getScriptsForActivatorUUID(UUID activatorUUID) {
        // Returns null for an id that did not belong to an activator during loading.
        return activatorScriptCache.get(activatorUUID);
    }

    public List<WorkflowScript> getLibraries() {
        // The same list instance is returned to every caller.
        return libraryCache;
    }
}
