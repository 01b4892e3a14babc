/*
 * One exported process: lists of process elements, enactment elements and event containers, a set
 * of users, and export metadata such as time, user, meta-model name, project path and version.
 * Identity rests on the id alone: a random UUID is assigned on construction and replaced by the id
 * attribute when read, and equals and hashCode use nothing else. Date fields are copied on the way
 * in and out, while collections are passed by reference. getEnactmentElementsByType filters the
 * enactment elements by their type string.
 */
package de.welvenor.enactment.workflow.model;

import de.welvenor.enactment.message.adapter.DateTimeAdapter;
import de.welvenor.enactment.message.adapter.UuidAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * POJO für einen Prozess
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "process", namespace = "http://stages.methdopark.de/xsd/processor")
@XmlType(name = "processType", namespace = "http://stages.methdopark.de/xsd/processor", propOrder = { })
public class WorkflowProcess implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Enthält Prozesselemente.
   */
  @XmlElementWrapper(name = "processElements")
  @XmlElement(name = "element")
  private List<WorkflowElement> elements;

  /**
   * Enthält Enactment-relevante Elemente.
   */
  @XmlElementWrapper(name = "enactmentElements")
  @XmlElement(name = "element")
  private List<WorkflowElement> enactmentElements;

  /**
   * Enthält Änderungsereignisinformationen.
   */
  @XmlElementWrapper(name = "events")
  @XmlElement(name = "eventContainer")
  private List<WorkflowEventContainer> eventContainers;

  /**
   * Zeitpunkt des Exports
   */
  @XmlAttribute(name = "exportTime", required = true)
  @XmlJavaTypeAdapter(DateTimeAdapter.class)
  private Date exportTime;

  // Optional attribute; null when absent.
  @XmlAttribute(name = "exportUser")
  private String exportUser;

  // Random by default, so every new process gets a distinct id until setId or unmarshalling
  // overwrites it; as the XML id, it lets ID references in the document point to this process.
  @XmlID
  @XmlAttribute(name = "id", required = true)
  @XmlJavaTypeAdapter(UuidAdapter.class)
  private UUID id = UUID.randomUUID();

  @XmlAttribute(name = "model", required = true)
  private String metaModelIdentifier;

  // Optional, unlike exportTime, so it may be null after reading.
  @XmlAttribute(name = "creationTime", required = false)
  @XmlJavaTypeAdapter(DateTimeAdapter.class)
  private Date processCreationTime;

  @XmlAttribute(name = "path", required = true)
  private String projectPath;

  /**
   * Referenz auf Benutzer.
   */
  @XmlElementWrapper(name = "users")
  @XmlElement(name = "user")
  private Set<WorkflowUserElement> users;

  @XmlAttribute(name = "version")
  private String version;

  // Two processes are equal when their ids match, whatever their other fields hold; two processes
  // with null ids are also equal.
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final WorkflowProcess other = (WorkflowProcess) obj;
    if (this.id == null) {
      if (other.id != null) {
        return false;
      }
    } else if (!this.id.equals(other.id)) {
      return false;
    }
    return true;
  }

  public List<WorkflowElement> getElements() {
    return this.elements;
  }

  public List<WorkflowElement> getEnactmentElements() {
    return this.enactmentElements;
  }

  public List<WorkflowEventContainer> getEventContainers() {
    return this.eventContainers;
  }

  // Returns a copy so a caller mutating the result cannot change the stored time; a null field
  // yields null.
  public Date getExportTime() {
    if (this.exportTime == null) {
      return null;
    }
    return new Date(this.exportTime.getTime());
  }

  public String getExportUser() {
    return this.exportUser;
  }

  public UUID getId() {
    return this.id;
  }

  public String getMetaModelIdentifier() {
    return this.metaModelIdentifier;
  }

  public Date getProcessCreationTime() {
    if (this.processCreationTime == null) {
      return null;
    }
    return new Date(this.processCreationTime.getTime());
  }

  public String getProjectPath() {
    return this.projectPath;
  }

  // Returns the stored set itself; it stays null if the users wrapper was absent when reading.
  public Set<WorkflowUserElement> getUsers() {
    return this.users;
  }

  public String getVersion() {
    return this.version;
  }

  // Consistent with equals because only id contributes. Example: a null id gives 31*1+0 = 31.
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (this.id == null ? 0 : this.id.hashCode());
    return result;
  }

  // True when no version is set, meaning null or empty; "3" gives false.
  public boolean isWorkingRevision() {
    return (this.version == null || "".equals(this.version));
  }

  public void setElements(final List<WorkflowElement> elements) {
    this.elements = elements;
  }

  public void setEnactmentElements(final List<WorkflowElement> enactmentElements) {
    this.enactmentElements = enactmentElements;
  }

  public void setEventContainers(final List<WorkflowEventContainer> eventContainers) {
    this.eventContainers = eventContainers;
  }

  // Stores a copy so later changes to the caller's Date do not affect this process.
  public void setExportTime(final Date exportTime) {
    if (exportTime == null) {
      this.exportTime = null;
      return;
    }
    this.exportTime = new Date(exportTime.getTime());
  }

  public void setExportUser(final String exportUser) {
    this.exportUser = exportUser;
  }

  // Changing the id changes equals and hashCode, so a process already held in a hash set such as a
  // workflow's process set can no longer be found there.
  public void setId(final UUID id) {
    this.id = id;
  }

  public void setMetaModelIdentifier(final String metaModelIdentifier) {
    this.metaModelIdentifier = metaModelIdentifier;
  }

  public void setProcessCreationTime(final Date processCreationTime) {
    if (processCreationTime == null) {
      this.processCreationTime = null;
      return;
    }
    this.processCreationTime = new Date(processCreationTime.getTime());
  }

  public void setProjectPath(final String projectPath) {
    this.projectPath = projectPath;
  }

  public void setUsers(final Set<WorkflowUserElement> users) {
    this.users = users;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  @Override
  public String toString() {
    return "WorkflowProcess [id=" + this.id + "]";
  }

  // Builds a new list of the matching elements in their original order, leaving the stored list
  // unchanged. Elements whose type is null never match. If the enactment element list is null,
  // this throws NullPointerException.
  public List<WorkflowElement> getEnactmentElementsByType(@Nonnull final String elementType) {
    return this.enactmentElements.stream().filter(workflowElement -> elementType.equals(workflowElement
      .getType())).collect(Collectors.toList());
  }

}
