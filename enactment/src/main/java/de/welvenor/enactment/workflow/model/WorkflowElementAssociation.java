package de.welvenor.enactment.workflow.model;

import de.welvenor.enactment.message.adapter.UuidAdapter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Defines an association between two model elements in a specific direction.
 */
@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor", propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowElementAssociation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Holds all attributes which are associated with this association. */
	@XmlElementWrapper(name = "attributes")
	@XmlElement(name = "attribute")
	@SuppressFBWarnings(value = { "SE_BAD_FIELD" })
	private List<WorkflowAttribute> attributes;

	/** The relationship comment. */
	@XmlAttribute(name = "comment")
	private String comment;

	/** The object identifier for the relation. */
	@XmlID
	@XmlAttribute(name = "id", required = true)
	@XmlJavaTypeAdapter(UuidAdapter.class)
	private UUID id = UUID.randomUUID();

	/** The role in the relationship. */
	@XmlAttribute(name = "role")
	private String role;

	/** Marks an association that points back from target to source. */
	@XmlAttribute(name = "inverted")
	private boolean inverted;

	/** The element whose associations list holds this association. */
	@XmlIDREF
	@XmlAttribute(name = "source")
	private WorkflowElement source;

	/** The relationship subtype. */
	@XmlAttribute(name = "subtype")
	private String subtype;

	/** The target element of the relation. */
	@XmlIDREF
	@XmlAttribute(name = "target")
	private WorkflowElement target;

	/** The concrete relationship type (meta-model defined). */
	@XmlAttribute(name = "type")
	private String type;

	public List<WorkflowAttribute> getAttributes() {
		return this.attributes;
	}

	public String getComment() {
		return this.comment;
	}

	// This class does not override equals or hashCode, so associations compare by object identity,
	// not by this id.
	public UUID getId() {
		return this.id;
	}

	public String getRole() {
		return this.role;
	}

	public String getSubtype() {
		return this.subtype;
	}

	// The target is an IDREF to another element, as is the source.
	public WorkflowElement getTarget() {
		return this.target;
	}

	public String getType() {
		return this.type;
	}

	public void setAttributes(List<WorkflowAttribute> attributes) {
		this.attributes = attributes;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// The id is an XmlID, so it shares the document's ID space with elements and processes. It
	// must not collide with any of their ids.
	public void setId(UUID id) {
		this.id = id;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	public void setSource(WorkflowElement source) {
		this.source = source;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public void setTarget(WorkflowElement target) {
		this.target = target;
	}

	public void setType(String type) {
		this.type = type;
	}

	// Shows only id and type; target, role and attributes are left out.
	@Override
	public String toString() {
		return "WorkflowElementAssociation [id=" + id + ", type=" + type + "]";
	}
}
