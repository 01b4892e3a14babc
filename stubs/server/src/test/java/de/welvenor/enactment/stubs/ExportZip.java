package de.welvenor.enactment.stubs;

import de.welvenor.enactment.converter.ProcessToWorkflowConverter;
import de.welvenor.enactment.system.ExportData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** the hand-written export of enactment's test resources, as a caller hands it to export */
public final class ExportZip {

  public static final UUID ACTIVITY = UUID.fromString("6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0101");
  public static final UUID ACTIVATOR = UUID.fromString("6f1c0b64-0d5e-4b8e-9a57-1f3c2f0a0401");

  public static ExportData exportData() throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (final String entry : List.of(ProcessToWorkflowConverter.MODEL_PATH, ProcessToWorkflowConverter.PROCESS_PATH)) {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(Files.readAllBytes(Path.of("../../enactment/src/test/resources/process", entry)));
        zip.closeEntry();
      }
    }
    return new ExportData("bob", new ByteArrayInputStream(bytes.toByteArray()));
  }

  private ExportZip() {
  }
}
