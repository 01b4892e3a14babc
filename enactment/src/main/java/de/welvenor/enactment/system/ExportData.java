package de.welvenor.enactment.system;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Plain holder. The process stream is stored as given, neither copied nor closed here, so whoever
 * created it stays responsible for closing it.
 */
public class ExportData {
	private final String exporterName;
	@CheckForNull
	private final URI processExportUrl;
	@CheckForNull
	private final Map<String, String> properties;
	private final InputStream process;

	/**
	 * basic constructor
	 *
	 * @param exporterName
	 *            exporter responds to this name
	 * @param process
	 *            export data
	 */
	public ExportData(final String exporterName, final InputStream process) {
		// This constructor leaves the export URL and properties null, so users of the annotated
		// getters must check for null.
		this.exporterName = exporterName;
		processExportUrl = null;
		properties = null;
		this.process = process;
	}

	/**
	 * basic constructor
	 *
	 * @param exporterName
	 *            exporter responds to this name
	 * @param processExportUrl
	 *            url containing exported process
	 * @param properties
	 *            additonal properties
	 * @param process
	 *            export data
	 */
	public ExportData(final String exporterName, final URI processExportUrl, final Map<String, String> properties, final InputStream process) {
		// Any argument may be passed as null. Nothing is validated or defensively copied.
		this.exporterName = exporterName;
		this.processExportUrl = processExportUrl;
		this.properties = properties;
		this.process = process;
	}

	public String getExporterName() {
		return exporterName;
	}

	@CheckForNull
	public URI getProcessExportUrl() {
		return processExportUrl;
	}

	@CheckForNull
	public Map<String, String> getProperties() {
		return properties;
	}

	public InputStream getProcess() {
		return process;
	}
}
