/*
 * Reads a zip archive holding a meta-model entry and a process entry, parses both into DOM
 * documents, and turns the meta-model document into a MetaModell. The process document, the
 * meta-model, the username and both builder collections then go to ProcessConverter, and the
 * processes it returns are set on a new Workflow. Parsing, I/O and conversion failures all reach
 * the caller as ConversionException.
 */
package de.welvenor.enactment.converter;

import de.welvenor.enactment.converter.metamodel.MetaModell;
import de.welvenor.enactment.converter.metamodel.ModelConverter;
import de.welvenor.enactment.converter.process.ProcessConverter;
import de.welvenor.enactment.converter.util.NonCloseableInputStream;
import de.welvenor.enactment.workflow.element.ElementBuilderCollection;
import de.welvenor.enactment.workflow.event.EventBuilderCollection;
import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.enactment.workflow.model.WorkflowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;

public class ProcessToWorkflowConverter {
	
	/**
	 * Entry names are compared exactly, so an entry with the same file name inside a folder is not
	 * found.
	 */
	public static final String MODEL_PATH = "Process.pkitmetamodel";
	public static final String PROCESS_PATH = "Process.xml";

	/** load process and metamodel */
	private static Pair<Document, Document> load(InputStream input) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs of the uploaded documents
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		// Closing the ZipInputStream also closes the stream it wraps, so input is closed when load
		// returns.
		try (ZipInputStream zis = new ZipInputStream(input)) {
			Document model = null;
			Document process = null;
			ZipEntry entry = null;
			// Every entry is read; if a name occurs twice, the later entry's parse replaces the
			// earlier one.
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				if (MODEL_PATH.equals(name)) {
					DocumentBuilder builder = factory.newDocumentBuilder();
					// ZipInputStream yields only the current entry's bytes, so the parser sees
					// just this entry.
					try (InputStream is = new NonCloseableInputStream(zis)) {
						model = builder.parse(is);
					}
				}
				if (PROCESS_PATH.equals(name)) {
					DocumentBuilder builder = factory.newDocumentBuilder();
					try (InputStream is = new NonCloseableInputStream(zis)) {
						process = builder.parse(is);
					}
				}
			}
			// Checked only after the whole archive is read, so the order of the two entries does
			// not matter.
			if (model == null) throw new ConversionException("can not find " + MODEL_PATH);
			if (process == null) throw new ConversionException("can not find " + PROCESS_PATH);
			return Pair.of(model, process);
		}
	}

	public Workflow convert(String username, File file, EventBuilderCollection eventBuilderCollection,
			ElementBuilderCollection elementBuilderCollection) {
		// A missing file raises FileNotFoundException, an IOException, and is wrapped like other
		// read errors.
		try (InputStream is = new FileInputStream(file)) {
			return convert(username, is, eventBuilderCollection, elementBuilderCollection);
		} catch (IOException e) {
			throw new ConversionException("can not covert to Workflow", e);
		}
	}

	public Workflow convert(String username, InputStream input, EventBuilderCollection eventBuilderCollection,
			ElementBuilderCollection elementBuilderCollection) {
		try {
			// Left holds the meta-model and right the process document, matching Pair.of(model,
			// process) in load.
			Pair<Document, Document> pair = load(input);
			MetaModell metaModel = ModelConverter.convert(pair.getLeft());
			Workflow workflow = new Workflow(Workflow.VERSION, Workflow.MINOR_VERSION);
			Set<WorkflowProcess> processes = ProcessConverter.convert(pair.getRight(), metaModel, username,
					eventBuilderCollection, elementBuilderCollection);
			// An empty set leaves the processes of the workflow unset.
			if (processes.isEmpty() == false) workflow.setProcesses(processes);
			return workflow;
		} catch (ConversionException e) {
			throw e;
		} catch (Exception e) {
			throw new ConversionException("can not convert", e);
		}
	}
}
