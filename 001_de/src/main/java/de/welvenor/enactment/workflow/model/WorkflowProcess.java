package de.welvenor.enactment.workflow.model;

import de.welvenor.processor.common.adapter.DateAdapter;
import de.welvenor.processor.common.adapter.UuidAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
 * A single process of a workflow with its elements and scripts.
 */
@XmlType(name = "processType", namespace = "http://stages.methdopark.de/xsd/processor", propOrder = {})
@XmlRootElement(name = "process", namespace = "http://stages.methdopark.de/xsd/processor")
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowProcess implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Holds all elements of this process. */
	@XmlElementWrapper(name = "elements")
	@XmlElement(name = "element")
	private Set<WorkflowProcessElement> elements;

	/** Holds the date when the process was exported. */
	@XmlAttribute(name = "exportTime", required = true)
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date exportTime;

	/** Holds the user who exported the process. */
	@XmlAttribute(name = "exportUser")
	private String exportUser;

	/** Holds the workflow process id, which must be unique within a set of workflow processes. */
	@XmlID
	@XmlAttribute(name = "id", required = true)
	@XmlJavaTypeAdapter(UuidAdapter.class)
	private UUID id = UUID.randomUUID();

	// A list, not a set, so library scripts keep their document order and may repeat.
	@XmlElementWrapper(name = "library")
	@XmlElement(name = "script")
	private List<WorkflowScriptElement> libraries;

	/** Holds the used meta-model identifier for this process. */
	@XmlAttribute(name = "model", required = true)
	private String metaModelIdentifier;

	/** The date when the process has been created. */
	@XmlAttribute(name = "creationTime")
	@XmlJavaTypeAdapter(DateAdapter.class)
	private Date processCreationTime;

	/** Holds the project path of the process. */
	@XmlAttribute(name = "path", required = true)
	private String projectPath;

	/** Holds all scripts of this process. */
	@XmlElementWrapper(name = "scripts")
	@XmlElement(name = "script")
	private Set<WorkflowScriptElement> scripts;

	/**
	 * Holds the version of the exported process. If the version is null or empty it marks a working revision.
	 */
	@XmlAttribute(name = "version")
	private String version;

	public Set<WorkflowProcessElement> getElements() {
		return this.elements;
	}

	/**
	 * Gets the exportTime attribute of the WorkflowProcess object
	 *
	 * @return The exportTime value
	 */
	public Date getExportTime() {
		if (this.exportTime == null) {
			return null;
		}
		// Returns a copy so callers cannot change the stored export time.
		return new Date(this.exportTime.getTime());
	}

	public String getExportUser() {
		return this.exportUser;
	}

	public UUID getId() {
		return this.id;
	}

	public List<WorkflowScriptElement> getLibraries() {
		return libraries;
	}

	public String getMetaModelIdentifier() {
		return metaModelIdentifier;
	}

	/**
	 * Gets the processCreationTime attribute of the WorkflowProcess object
	 *
	 * @return The processCreationTime value
	 */
	public Date getProcessCreationTime() {
		if (this.processCreationTime == null) {
			return null;
		}
		return new Date(this.processCreationTime.getTime());
	}

	public String getProjectPath() {
		return projectPath;
	}

	public Set<WorkflowScriptElement> getScripts() {
		return scripts;
	}

	public String getVersion() {
		return version;
	}

	// Uses only the id, matching equals. Changing the id while the process is in a HashSet makes
	// it unreachable there.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public boolean isWorkingRevision() {
		// Only null or exactly "" marks a working revision; a blank string such as " " counts as a
		// released version.
		return version == null || "".equals(version);
	}

	// Two processes are equal when their ids match, including when both ids are null. The exact
	// class must match, so a subclass instance never equals a plain WorkflowProcess.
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
		WorkflowProcess other = (WorkflowProcess) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		return true;
	}

	public void setElements(Set<WorkflowProcessElement> elements) {
		this.elements = elements;
	}

	public void setExportTime(Date exportTime) {
		if (exportTime == null) {
			this.exportTime = null;
			return;
		}
		// Stores a copy so later changes to the caller's Date do not alter this process.
		this.exportTime = new Date(exportTime.getTime());
	}

	public void setExportUser(String exportUser) {
		this.exportUser = exportUser;
	}

	// The id is the XmlID and the sole key for equals and hashCode. It must stay unique within a
	// set of processes, and it must not be changed while the process sits in a hashed collection.
	public void setId(UUID id) {
		this.id = id;
	}

	public void setLibraries(List<WorkflowScriptElement> libraries) {
		this.libraries = libraries;
	}

	public void setMetaModelIdentifier(String metaModelIdentifier) {
		this.metaModelIdentifier = metaModelIdentifier;
	}

	public void setProcessCreationTime(Date processCreationTime) {
		if (processCreationTime == null) {
			this.processCreationTime = null;
			return;
		}
		// Stores a copy for the same reason as setExportTime.
		this.processCreationTime = new Date(processCreationTime.getTime());
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public void setScripts(Set<WorkflowScriptElement> scripts) {
		this.scripts = scripts;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "WorkflowProcess [id=" + id + "]";
	}
}
