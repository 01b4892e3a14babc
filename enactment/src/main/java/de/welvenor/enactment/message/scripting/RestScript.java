/*
 * One script exchanged as XML, with the code as element text and id, name and type as attributes,
 * exposed through the Script interface.
 */
package de.welvenor.enactment.message.scripting;

import de.welvenor.enactment.message.adapter.Base64Adapter;
import de.welvenor.enactment.message.adapter.UuidAdapter;

import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One script of a scripting request; the code is the element's text, converted through
 * Base64Adapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestScript implements Script {

  @XmlValue
  @XmlJavaTypeAdapter(value = Base64Adapter.class)
  private String code;

  /**
   * Without an id attribute the field keeps DEFAULT_ID, and the four-argument constructor can
   * replace it with any value, null included.
   */
  @XmlAttribute(name = "id")
  @XmlJavaTypeAdapter(UuidAdapter.class)
  private UUID id = DEFAULT_ID;

  @XmlAttribute(name = "name")
  private String name;

  /**
   * Without a type attribute the script counts as Type.SCRIPT.
   */
  @XmlAttribute(name = "type")
  private Type type = Type.SCRIPT;

  public RestScript() {}

  public RestScript(final UUID id, final Type type, final String name, final String code) {
    this.id = id;
    this.type = type;
    this.name = name;
    this.code = code;
  }

  @Override
  public String getCode() {
    return this.code;
  }

  @Override
  public UUID getId() {
    return this.id;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Type getType() {
    return this.type;
  }

  @Override
  public String toString() {
    // The code is left out, so a long script does not flood log output.
    return "RestScript [id=" + this.id + ", name=" + this.name + ", type=" + this.type + "]";
  }
}
