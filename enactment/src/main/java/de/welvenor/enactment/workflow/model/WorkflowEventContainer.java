/*
 * Groups the events triggered by one activating element. The activator type and a reference to the
 * activator are written as attributes, and each event becomes an event child element in list
 * order. The enacted element is kept only in memory and set through its setter.
 */
package de.welvenor.enactment.workflow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * POJO for a container of workflow events.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor")
public class WorkflowEventContainer implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Type of the activator
   */
  @XmlAttribute(name = "activatorType", required = true)
  private String activatorType;

  /**
   * Activating element, referenced by its id
   */
  @XmlIDREF
  @XmlAttribute(name = "activatorId", required = true)
  private WorkflowElement activator;

  /**
   * Enacted process element, not serialized
   */
  @XmlTransient
  private WorkflowElement enactedElement;

  /**
   * Workflow Events
   */
  @XmlElement(name = "event")
  private List<WorkflowEvent> events = new ArrayList<>();

  @Nonnull
  public WorkflowElement getActivator() {
    return this.activator;
  }

  public void setActivator(@Nonnull final WorkflowElement activator) {
    this.activator = activator;
  }

  @Nonnull
  public String getActivatorType() {
    return this.activatorType;
  }

  public void setActivatorType(@Nonnull final String activatorType) {
    this.activatorType = activatorType;
  }

  /**
   * Returns the live list, so additions by the caller change this container; a new container
   * starts with an empty list rather than null.
   */
  @Nonnull
  public List<WorkflowEvent> getEvents() {
    return this.events;
  }

  /**
   * Stores the given list by reference, replacing the initial empty list; later changes to that
   * list show up here.
   */
  public void setEvents(@Nonnull final List<WorkflowEvent> events) {
    this.events = events;
  }

  /**
   * Not unmarshalled, so it returns null after reading until setEnactedElement is called.
   */
  @Nonnull
  public WorkflowElement getEnactedElement() {
    return this.enactedElement;
  }

  public void setEnactedElement(@Nonnull final WorkflowElement enactedElement) {
    this.enactedElement = enactedElement;
  }

}
