/*
 * Links one user reference to an assignment role, PRIMARY or STANDIN, both written as attributes.
 * A new assignment defaults to PRIMARY.
 */
package de.welvenor.enactment.workflow.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * POJO für eine Benutzerassoziation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor")
public class WorkflowUserAssignment implements Serializable {

  private static final long serialVersionUID = 1L;

  public static enum Type {

    PRIMARY(1), STANDIN(2);

    /**
     * Fixed rank per constant, PRIMARY 1 and STANDIN 2, kept apart from the declaration ordinal.
     */
    public final int order;

    Type(final int order) {
      this.order = order;
    }

  }

  /**
   * Written by constant name; defaults to PRIMARY if not set or read.
   */
  @XmlAttribute(name = "type", required = true)
  private Type type = Type.PRIMARY;

  @XmlIDREF
  @XmlAttribute(name = "user", required = true)
  private WorkflowUserElement user;

  public Type getType() {
    return this.type;
  }

  public WorkflowUserElement getUser() {
    return this.user;
  }

  public void setType(final Type type) {
    this.type = type;
  }

  public void setUser(final WorkflowUserElement user) {
    this.user = user;
  }

  @Override
  public String toString() {
    return "WorkflowUserAssociation [type=" + this.type + ", user=" + this.user + "]";
  }
}
