/*
 * A user bound to XML attributes, identified by username alone.
 */
package de.welvenor.enactment.workflow.model;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * POJO for a user; assignments refer to it by its username.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor")
public class WorkflowUserElement implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * As the XmlID, the username has to be unique among all ids of the document, and IDREFs to the
   * user resolve through it.
   */
  @XmlID
  @XmlAttribute(name = "username", required = true)
  private String username;

  @XmlAttribute(name = "displayName")
  private String displayName;

  /**
   * JAXB needs this constructor; the fields are null until unmarshalling fills them.
   */
  public WorkflowUserElement() {}

  public WorkflowUserElement(final String username, final String displayName) {
    this.username = username;
    this.displayName = displayName;
  }

  // Identity rests on the username alone, so a process keeps each user once.
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    return Objects.equals(this.username, ((WorkflowUserElement) obj).username);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode gives 0 for a null username, just as equals treats two null usernames as
    // equal.
    return Objects.hashCode(this.username);
  }

  @Override
  public String toString() {
    // The display name is shown but plays no part in equality.
    return "WorkflowUserElement [username=" + this.username + ", displayName=" + this.displayName + "]";
  }
}
