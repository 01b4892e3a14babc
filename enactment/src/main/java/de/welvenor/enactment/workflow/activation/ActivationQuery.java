/*
 * Immutable request to activate one element through one activator, carrying the user name and
 * title that end up on the resulting ActivationInstance. A random id is assigned on each
 * construction, so two queries built from the same arguments still carry different ids. No
 * argument is checked for null.
 */
package de.welvenor.enactment.workflow.activation;

import java.util.UUID;

public class ActivationQuery {

    private final UUID elementId;
    private final UUID activatorId;

    private final UUID id;
    private final String stagesUser;
    private final String title;

    public ActivationQuery(UUID elementId, UUID activatorId, String stagesUser, String title) {
        this.stagesUser = stagesUser;
        this.id = UUID.randomUUID();
        this.elementId = elementId;
        this.activatorId = activatorId;
        this.title = title;
    }

    public UUID getElementId() {
        return elementId;
    }

    public UUID getActivatorId() {
        return activatorId;
    }

    public UUID getId() {
        return id;
    }

    public String getStagesUser() {
        return stagesUser;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "ActivationQuery [id=" + id + ", activatorId=" + activatorId + ", elementId=" + elementId + ", stagesUser=" + stagesUser + ", title="
                + title + "]";
    }

}
