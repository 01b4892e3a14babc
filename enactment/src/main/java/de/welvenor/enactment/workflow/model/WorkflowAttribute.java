package de.welvenor.enactment.workflow.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * POJO for a key/value attribute of an element or association.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor")
public class WorkflowAttribute implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Collects the attributes into a map; null gives an empty map and on a repeated key the first
   * entry wins.
   */
  public static Map<String, String> toMap(@CheckForNull final List<WorkflowAttribute> attributes) {
    final Map<String, String> map = new HashMap<>();
    if (attributes != null) {
      for (final WorkflowAttribute attribute : attributes) {
        map.putIfAbsent(attribute.getKey(), attribute.getValue());
      }
    }
    return map;
  }

  @XmlAttribute(name = "key", required = true)
  private String key;

  @XmlAttribute(name = "value")
  private String value;

  public WorkflowAttribute() {}

  public WorkflowAttribute(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return this.key;
  }

  public String getValue() {
    return this.value;
  }

  @Override
  public String toString() {
    return "WorkflowAttribute [key=" + this.key + ", value=" + this.value + "]";
  }
}
