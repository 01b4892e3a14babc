package de.welvenor.enactment.stubs.rtc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.activation.ActivationResultDetail;
import de.welvenor.enactment.message.activation.RestActivationRequest;
import de.welvenor.enactment.message.activation.RestActivationResponse;
import de.welvenor.enactment.message.configuration.RestConfigurationRequest;
import de.welvenor.enactment.message.info.RestInfoResponse;
import de.welvenor.enactment.message.scripting.LogEntry;
import de.welvenor.enactment.message.scripting.RestScript;
import de.welvenor.enactment.message.scripting.RestScriptPatchingRequest;
import de.welvenor.enactment.message.scripting.RestScriptPatchingResponse;
import de.welvenor.enactment.message.scripting.RestScriptingRequest;
import de.welvenor.enactment.message.scripting.RestScriptingResponse;
import de.welvenor.enactment.message.scripting.Script.Type;
import de.welvenor.enactment.message.statistic.RestStatisticRequest;
import de.welvenor.enactment.message.workflow.RestExportResponse;
import de.welvenor.enactment.stubs.ExportZip;
import de.welvenor.enactment.system.EnactmentSystem;
import de.welvenor.enactment.system.EnactmentSystemFactory;
import de.welvenor.enactment.system.SystemConfiguration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** RtcSystem, found by type, against the RTC stand-in; the password needs the form encoding */
class RtcSystemTest {

  private static Server server;

  private final EnactmentSystem rtc = EnactmentSystemFactory.getInstance().createEnactmentSystem("rtc");

  @BeforeAll
  static void start() throws Exception {
    server = RtcStandIn.start(new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), "rtc", "s&cret=1");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static SystemConfiguration configuration(final String project, final String password) {
    final SystemConfiguration configuration = new SystemConfiguration();
    configuration.setBaseUri(URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/"));
    configuration.setUsername("rtc");
    configuration.setPassword(password);
    configuration.setProject(project);
    return configuration;
  }

  private static SystemConfiguration configuration() {
    return configuration("demo", "s&cret=1");
  }

  @Test
  void info() {
    final RestInfoResponse info = rtc.info(configuration());
    assertEquals(Status.OK, info.getStatus());
    assertEquals("stand-in for workflow 4.1", info.getPluginVersion());
  }

  @Test
  void executeReportsTheScripts() {
    final RestScriptingRequest request = new RestScriptingRequest();
    request.setScripts(List.of(new RestScript(UUID.randomUUID(), Type.SCRIPT, "main", "a = 1;")));
    final RestScriptingResponse response = rtc.execute(request, configuration());
    assertEquals(Status.OK, response.getStatus());
    assertEquals(List.of("received SCRIPT main"), response.getLogEntries().stream().map(LogEntry::getMessage).collect(Collectors.toList()));
  }

  @Test
  void exportPatchAndActivate() throws Exception {
    final RestExportResponse export = rtc.export(ExportZip.exportData(), configuration());
    assertEquals(Status.OK, export.getStatus());
    assertEquals("kept workflow 4 with 1 process(es) for demo", export.getMessage());

    final RestScriptPatchingResponse patch = rtc.patchScript(new RestScriptPatchingRequest("Specification done_script", "done();"), configuration());
    assertEquals(Status.OK, patch.getStatus());
    assertEquals(1, patch.getCount());

    final RestActivationResponse activation = rtc.executeActivator(
        new RestActivationRequest(ExportZip.ACTIVATOR, ExportZip.ACTIVITY, "alice", "Spec"), configuration());
    assertEquals(Status.OK, activation.getStatus());
    assertEquals(List.of("LIBRARY Helpers: function helper() { return 42; }", "SCRIPT Specification done_script: done();"),
        activation.getPartialResults().stream().map(ActivationResultDetail::getMessage).collect(Collectors.toList()));
  }

  @Test
  void patchOfUnknownProjectAreaIsProjectNotFound() {
    final RestScriptPatchingResponse patch = rtc.patchScript(new RestScriptPatchingRequest("a", "b"), configuration("unknown", "s&cret=1"));
    assertEquals(Status.ALM_PROJECT_NOT_FOUND, patch.getStatus());
  }

  @Test
  void badPasswordIsAnAuthorizationError() {
    assertEquals(Status.PROCESSOR_AUTHORIZATION_ERROR, rtc.info(configuration("demo", "wrong")).getStatus());
  }

  @Test
  void configurationAndStatisticAreUnsupported() {
    assertEquals(Status.PROCESSOR_UNEXPECTED, rtc.configuration(new RestConfigurationRequest(), configuration()).getStatus());
    assertEquals(Status.PROCESSOR_UNEXPECTED, rtc.statistic(new RestStatisticRequest(new Date(0), new Date()), configuration()).getStatus());
  }
}
