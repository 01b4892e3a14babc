/*
 * A key/value pair bound to XML attributes, whose equality and order both rest on the key and then
 * the value.
 */
package de.welvenor.enactment.message.info;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * One JVM property of the info response, ordered by key and then by value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JavaProperty implements Comparable<JavaProperty> {

  /**
   * Nulls sort first at each level, so (null, "x") comes before ("a", null), which comes before
   * ("a", "b").
   */
  private static final Comparator<JavaProperty> ORDER = Comparator
      .comparing((JavaProperty p) -> p.key, Comparator.nullsFirst(Comparator.naturalOrder()))
      .thenComparing(p -> p.value, Comparator.nullsFirst(Comparator.naturalOrder()));

  @XmlAttribute(name = "key")
  private String key;

  @XmlAttribute(name = "value")
  private String value;

  /**
   * JAXB needs the no-argument constructor; both fields stay null until unmarshalling fills them.
   */
  public JavaProperty() {}

  public JavaProperty(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public int compareTo(final JavaProperty other) {
    return ORDER.compare(this, other);
  }

  @Override
  public boolean equals(final Object obj) {
    // Equal exactly when the order sees no difference, which matches hashCode because both use the
    // same two fields.
    return obj instanceof JavaProperty && compareTo((JavaProperty) obj) == 0;
  }

  public String getKey() {
    return this.key;
  }

  public String getValue() {
    return this.value;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.key, this.value);
  }

  @Override
  public String toString() {
    return this.key + "=" + this.value;
  }
}
