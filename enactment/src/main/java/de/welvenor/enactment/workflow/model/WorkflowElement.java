package de.welvenor.enactment.workflow.model;

import de.welvenor.enactment.message.adapter.UriAdapter;
import de.welvenor.enactment.message.adapter.UuidAdapter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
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
 * A concrete model element of a workflow process.
 */
@XmlType(name = "", namespace = "http://stages.methdopark.de/xsd/processor", propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowElement implements BaseElement {

	private static final long serialVersionUID = 1L;

	/** Holds all associations from this workflow model element to another one (Just use from source to target). */
	@XmlElementWrapper(name = "associations")
	@XmlElement(name = "association")
	private List<WorkflowElementAssociation> associations;

	/** Holds all attributes which are associated with this element. */
	@XmlElementWrapper(name = "attributes")
	@XmlElement(name = "attribute")
	@SuppressFBWarnings(value = { "SE_BAD_FIELD" })
	private List<WorkflowAttribute> attributes;

	/** Holds all children of this element. */
	@XmlIDREF
	@XmlElementWrapper(name = "children")
	@XmlElement(name = "child")
	private List<WorkflowElement> children;

	/** Holds the element ID. */
	@XmlID
	@XmlAttribute(name = "id", required = true)
	@XmlJavaTypeAdapter(UuidAdapter.class)
	private UUID id = UUID.randomUUID();

	/** The concrete workflow element name. */
	@XmlAttribute(name = "name")
	private String name;

	/** The parent for this element. */
	@XmlIDREF
	@XmlAttribute(name = "parent")
	private WorkflowElement parent;

	/** Holds the users assigned to this element. */
	@XmlElementWrapper(name = "assignments")
	@XmlElement(name = "assignment")
	private List<WorkflowUserAssignment> assignments;

	/** Marks a child that gets no event of its own. */
	@XmlAttribute(name = "dependent")
	private boolean dependent;

	/** The script code of an enactment script element. */
	@XmlElement(name = "scriptContent")
	private String scriptContent;

	/** The concrete workflow element short name. */
	@XmlAttribute(name = "shortname")
	private String shortName;

	/** The element subtype from the meta-model. */
	@XmlAttribute(name = "subtype")
	private String subtype;

	/** The element type from the meta-model. */
	@XmlAttribute(name = "type", required = true)
	private String type;

	/** The URI of the element. */
	@XmlAttribute(name = "url", required = true)
	@XmlJavaTypeAdapter(UriAdapter.class)
	private URI uri;

	// Identity rests on the id alone. Name, type, uri and children play no part, so two elements
	// with different content but the same id are equal.
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WorkflowElement other = (WorkflowElement) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	/**
	 * Gets the associations attribute of this element.
	 *
	 * @return The associations value
	 */
	public List<WorkflowElementAssociation> getAssociations() {
		return this.associations;
	}

	public List<WorkflowAttribute> getAttributes() {
		return this.attributes;
	}

	// Children are serialized as IDREFs, not nested elements. On unmarshalling, each child
	// resolves only if an element with that id exists in the same document.
	public List<WorkflowElement> getChildren() {
		return this.children;
	}

	@Override
	public final UUID getId() {
		return this.id;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	// Serialized as an IDREF attribute, so a null parent writes no attribute. This reference is
	// not kept in step with the children set.
	public WorkflowElement getParent() {
		return this.parent;
	}

	public List<WorkflowUserAssignment> getAssignments() {
		return this.assignments;
	}

	public String getScriptContent() {
		return this.scriptContent;
	}

	public String getSubtype() {
		return this.subtype;
	}

	public boolean isDependent() {
		return this.dependent;
	}

	public String getShortName() {
		return this.shortName;
	}

	/**
	 * Gets the type of this element.
	 *
	 * @return The type value
	 */
	public String getType() {
		return this.type;
	}

	@Override
	public final URI getUri() {
		return uri;
	}

	// Uses only the id, matching equals. An element whose id changes while it sits in a HashSet
	// can no longer be found there.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public void setAssociations(List<WorkflowElementAssociation> associations) {
		this.associations = associations;
	}

	public void setAttributes(List<WorkflowAttribute> attributes) {
		this.attributes = attributes;
	}

	public void setChildren(List<WorkflowElement> children) {
		this.children = children;
	}

	// Changing the id changes equality and the hash code. It also breaks any XML parent, child or
	// target reference that points at the old id.
	@Override
	public final void setId(UUID id) {
		this.id = id;
	}

	@Override
	public final void setName(String name) {
		this.name = name;
	}

	public void setParent(WorkflowElement parent) {
		this.parent = parent;
	}

	public void setAssignments(List<WorkflowUserAssignment> assignments) {
		this.assignments = assignments;
	}

	public void setScriptContent(String scriptContent) {
		this.scriptContent = scriptContent;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public final void setUri(URI uri) {
		this.uri = uri;
	}

	// Final, so every subclass prints the same way, labelled with its own simple class name.
	@Override
	public final String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", name=" + name + "]";
	}
}
