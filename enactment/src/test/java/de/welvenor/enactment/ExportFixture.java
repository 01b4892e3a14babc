/*
 * Builds converted workflows for tests from the export files under src/test/resources/process. zip
 * packs the named files into an in-memory archive, optionally rewriting each text. convert feeds
 * that archive, with the model and process entries, to ProcessToWorkflowConverter along with the
 * builder collections of a system made by the factory. convertAndReadBack also writes the workflow
 * to XML and parses it again, so tests also cover the XML form.
 */
package de.welvenor.enactment;

import de.welvenor.enactment.converter.ProcessToWorkflowConverter;
import de.welvenor.enactment.system.EnactmentSystem;
import de.welvenor.enactment.system.EnactmentSystemFactory;
import de.welvenor.enactment.workflow.model.Workflow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hand-written export in src/test/resources/process, zipped and converted as a system does.
 */
public final class ExportFixture {

  /**
   * Fixed ids, so that tests can refer to given elements of the converted workflow.
   */
  public static final UUID ACTIVITY = UUID.fromString("6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0101");
  public static final UUID ARTIFACT = UUID.fromString("6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0201");
  public static final UUID ACTIVATOR = UUID.fromString("6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0401");

  /**
   * Each entry name is also the file's path under the resource folder, relative to the working
   * directory.
   */
  public static byte[] zip(final String... entries) throws Exception {
    return zip(UnaryOperator.identity(), entries);
  }

  /** the entries, each text changed by the edit */
  private static byte[] zip(final UnaryOperator<String> edit, final String... entries) throws Exception {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the stream before toByteArray writes the archive's end records; without it the bytes
    // would not form a complete zip.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (final String entry : entries) {
        zip.putNextEntry(new ZipEntry(entry));
        // The edit gets the whole file text, and the result is written as UTF-8 under the same
        // entry name.
        zip.write(edit.apply(Files.readString(Path.of("src/test/resources/process", entry))).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  public static Workflow convert(final String systemType) throws Exception {
    return convert(systemType, UnaryOperator.identity());
  }

  /** the export with its files changed by the edit, converted as a system does */
  public static Workflow convert(final String systemType, final UnaryOperator<String> edit) throws Exception {
    // The system type picks the event and element builders that drive the conversion.
    final EnactmentSystem system = EnactmentSystemFactory.getInstance()
        .createEnactmentSystem(systemType);
    // The edit applies to both the model file and the process file.
    final byte[] zip = zip(edit, ProcessToWorkflowConverter.MODEL_PATH, ProcessToWorkflowConverter.PROCESS_PATH);
    return new ProcessToWorkflowConverter().convert("bob", new ByteArrayInputStream(zip),
        system.getEventBuilderCollection(), system.getElementBuilderCollection());
  }

  /** the converted export, written as XML and read back */
  public static Workflow convertAndReadBack(final String systemType) throws Exception {
    final String xml = Workflow.convertToXmlString(convert(systemType), false);
    // Reading back checks that IDREFs such as parent, child and target still resolve after
    // serialization.
    return Workflow.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Only static helpers, so no instance is needed.
   */
  private ExportFixture() {}
}
