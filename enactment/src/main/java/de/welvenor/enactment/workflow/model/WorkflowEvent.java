/*
 * One change-event rule inside a workflow: operation and issue type, optional start state, end
 * state, references to the enacted and optionally a bound process element, script parameters and
 * two group flags. Element references are written as XML ID references and resolved back to
 * objects when reading. The activator is held only in memory and must be set in code after
 * reading. Equality and hashing cover every field, so all of them are mutable parts of an event's
 * identity.
 */
package de.welvenor.enactment.workflow.model;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor", propOrder = {})
public class WorkflowEvent implements Serializable {

  private static final long serialVersionUID = 1L;

  @XmlAttribute(name = "operationType", required = true)
  private String operationType;

  @XmlAttribute(name = "issueType", required = true)
  private String issueType;

  @XmlAttribute(name = "startState")
  private String startState;

  @XmlAttribute(name = "endState", required = true)
  private String endState;

  // Written as the id of the referenced element; when reading, JAXB resolves that id to the
  // element object defined elsewhere in the same document.
  @XmlIDREF
  @XmlAttribute(name = "enactedProcessElement", required = true)
  private WorkflowElement enactedProcessElement;

  // Optional reference; when the attribute is absent, the field stays null.
  @XmlIDREF
  @XmlAttribute(name = "boundProcessElement", required = false)
  private WorkflowElement boundProcessElement;

  @XmlAttribute(name = "scriptParameters", required = false)
  private String scriptParameters;

  // Both flags default to false when their attribute is missing from the XML.
  @XmlAttribute(name = "isStartStateGroup", required = false)
  private boolean isStartStateGroup;

  @XmlAttribute(name = "isEndStateGroup", required = false)
  private boolean isEndStateGroup;

  // Never written or read as XML; it is set only through setActivator.
  @XmlTransient
  private WorkflowElement activator;

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Uses exact class comparison, so an instance of a subclass never equals a plain
    // WorkflowEvent, even with identical fields.
    if (o == null || this.getClass() != o.getClass()) {
      return false;
    }
    final WorkflowEvent that = (WorkflowEvent) o;
    // Primitive flags are compared first as a cheap early exit before the object fields.
    if (this.isStartStateGroup != that.isStartStateGroup) {
      return false;
    }
    if (this.isEndStateGroup != that.isEndStateGroup) {
      return false;
    }
    if (!Objects.equals(this.operationType, that.operationType)) {
      return false;
    }
    if (!Objects.equals(this.issueType, that.issueType)) {
      return false;
    }
    if (!Objects.equals(this.startState, that.startState)) {
      return false;
    }
    if (!Objects.equals(this.endState, that.endState)) {
      return false;
    }
    if (!Objects.equals(this.enactedProcessElement, that.enactedProcessElement)) {
      return false;
    }
    if (!Objects.equals(this.boundProcessElement, that.boundProcessElement)) {
      return false;
    }
    if (!Objects.equals(this.scriptParameters, that.scriptParameters)) {
      return false;
    }

    // The activator is included even though it is not serialized, so two events read from the same
    // XML are equal only until different activators are assigned.
    return Objects.equals(this.activator, that.activator);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals so equal events hash equally. Because all fields are mutable,
    // changing one after storing the event in a hash-based collection makes it unfindable there.
    // Example: all fields null and flags false gives 0; only isEndStateGroup true gives 31*0+1 =
    // 1, then the activator step gives 31*1+0 = 31.
    int result = this.operationType != null ? this.operationType.hashCode() : 0;
    result = 31 * result + (this.issueType != null ? this.issueType.hashCode() : 0);
    result = 31 * result + (this.startState != null ? this.startState.hashCode() : 0);
    result = 31 * result + (this.endState != null ? this.endState.hashCode() : 0);
    result = 31 * result + (this.enactedProcessElement != null ? this.enactedProcessElement
        .hashCode() : 0);
    result = 31 * result + (this.boundProcessElement != null ? this.boundProcessElement.hashCode()
                                                             : 0);
    result = 31 * result + (this.scriptParameters != null ? this.scriptParameters.hashCode() : 0);
    result = 31 * result + (this.isStartStateGroup ? 1 : 0);
    result = 31 * result + (this.isEndStateGroup ? 1 : 0);
    result = 31 * result + (this.activator != null ? this.activator.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // The element and activator parts use the referenced objects' own toString output.
    return "WorkflowEvent{" +
           "operationType='" + this.operationType + '\'' +
           ", issueType='" + this.issueType + '\'' +
           ", startState='" + this.startState + '\'' +
           ", endState='" + this.endState + '\'' +
           ", enactedProcessElement=" + this.enactedProcessElement +
           ", boundProcessElement=" + this.boundProcessElement +
           ", scriptParameters='" + this.scriptParameters + '\'' +
           ", isStartStateGroup=" + this.isStartStateGroup +
           ", isEndStateGroup=" + this.isEndStateGroup +
           ", activator=" + this.activator +
           '}';
  }

  @Nonnull
  public String getScriptParameters() {
    return this.scriptParameters;
  }

  public void setScriptParameters(@Nonnull final String scriptParameters) {
    this.scriptParameters = scriptParameters;
  }

  @Nonnull
  public String getOperationType() {
    return this.operationType;
  }

  public void setOperationType(@Nonnull final String operationType) {
    this.operationType = operationType;
  }

  public String getIssueType() {
    return this.issueType;
  }

  public void setIssueType(final String issueType) {
    this.issueType = issueType;
  }

  public String getStartState() {
    return this.startState;
  }

  public void setStartState(final String startState) {
    this.startState = startState;
  }

  public String getEndState() {
    return this.endState;
  }

  public void setEndState(final String endState) {
    this.endState = endState;
  }

  @Nonnull
  public WorkflowElement getEnactedProcessElement() {
    return this.enactedProcessElement;
  }

  // Returns null on a freshly read event until setActivator is called, because this field is not
  // unmarshalled.
  @Nonnull
  public WorkflowElement getActivator() {
    return this.activator;
  }

  public void setEnactedProcessElement(@Nonnull final WorkflowElement enactedProcessElement) {
    this.enactedProcessElement = enactedProcessElement;
  }

  public void setActivator(@Nonnull final WorkflowElement activator) {
    this.activator = activator;
  }

  public boolean isStartStateGroup() {
    return this.isStartStateGroup;
  }

  public void setStartStateGroup(final boolean startStateGroup) {
    this.isStartStateGroup = startStateGroup;
  }

  public boolean isEndStateGroup() {
    return this.isEndStateGroup;
  }

  public void setEndStateGroup(final boolean endStateGroup) {
    this.isEndStateGroup = endStateGroup;
  }

  @CheckForNull
  public WorkflowElement getBoundProcessElement() {
    return this.boundProcessElement;
  }

  public void setBoundProcessElement(final WorkflowElement boundProcessElement) {
    this.boundProcessElement = boundProcessElement;
  }

}
