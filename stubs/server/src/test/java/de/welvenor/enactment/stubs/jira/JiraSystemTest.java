package de.welvenor.enactment.stubs.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.activation.ActivationResultDetail;
import de.welvenor.enactment.message.activation.RestActivationRequest;
import de.welvenor.enactment.message.activation.RestActivationResponse;
import de.welvenor.enactment.message.configuration.RestConfigurationRequest;
import de.welvenor.enactment.message.configuration.RestConfigurationResponse;
import de.welvenor.enactment.message.info.JavaProperty;
import de.welvenor.enactment.message.info.RestInfoResponse;
import de.welvenor.enactment.message.scripting.LogEntry;
import de.welvenor.enactment.message.scripting.RestScript;
import de.welvenor.enactment.message.scripting.RestScriptPatchingRequest;
import de.welvenor.enactment.message.scripting.RestScriptPatchingResponse;
import de.welvenor.enactment.message.scripting.RestScriptingRequest;
import de.welvenor.enactment.message.scripting.RestScriptingResponse;
import de.welvenor.enactment.message.scripting.Script.Type;
import de.welvenor.enactment.message.statistic.RestStatisticRequest;
import de.welvenor.enactment.message.statistic.RestStatisticResponse;
import de.welvenor.enactment.message.workflow.RestExportResponse;
import de.welvenor.enactment.stubs.ExportZip;
import de.welvenor.enactment.system.EnactmentSystem;
import de.welvenor.enactment.system.EnactmentSystemFactory;
import de.welvenor.enactment.system.SystemConfiguration;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JiraSystem, found by type, against the Jira stand-in started in-process on a free localhost port */
class JiraSystemTest {

  private static Server server;

  private final EnactmentSystem jira = EnactmentSystemFactory.getInstance().createEnactmentSystem("jira");

  @BeforeAll
  static void start() throws Exception {
    server = JiraStandIn.start(new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)), "jira", "secret");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static String base(final Server on, final String scheme) {
    return scheme + "://localhost:" + ((ServerConnector) on.getConnectors()[0]).getLocalPort() + "/";
  }

  private static SystemConfiguration configuration(final String base, final String password) {
    final SystemConfiguration configuration = new SystemConfiguration();
    configuration.setBaseUri(URI.create(base));
    configuration.setUsername("jira");
    configuration.setPassword(password);
    configuration.setProject("demo");
    return configuration;
  }

  private static SystemConfiguration configuration() {
    return configuration(base(server, "http"), "secret");
  }

  @Test
  void info() {
    final RestInfoResponse info = jira.info(configuration());
    assertEquals(Status.OK, info.getStatus());
    assertTrue(info.getJavaProperties().contains(new JavaProperty("java.version", System.getProperty("java.version"))));
  }

  @Test
  void configurationIsAccepted() {
    final RestConfigurationRequest request = new RestConfigurationRequest();
    request.setKey("mode");
    request.setValue("strict");
    final RestConfigurationResponse response = jira.configuration(request, configuration());
    assertEquals(Status.OK, response.getStatus());
    assertEquals("configured mode=strict", response.getMessage());
  }

  @Test
  void executeReportsTheScripts() {
    final RestScriptingRequest request = new RestScriptingRequest();
    request.setScripts(List.of(new RestScript(UUID.randomUUID(), Type.LIBRARY, "lib", "var a;"),
        new RestScript(UUID.randomUUID(), Type.SCRIPT, "main", "a = 1;")));
    final RestScriptingResponse response = jira.execute(request, configuration());
    assertEquals(Status.OK, response.getStatus());
    assertEquals(List.of("received LIBRARY lib", "received SCRIPT main"),
        response.getLogEntries().stream().map(LogEntry::getMessage).collect(Collectors.toList()));
  }

  @Test
  void exportPatchActivateAndCountTheUser() throws Exception {
    final SystemConfiguration configuration = configuration();
    final RestExportResponse export = jira.export(ExportZip.exportData(), configuration);
    assertEquals("kept workflow 4.1 with 1 process(es) for demo", export.getMessage());

    final RestScriptPatchingResponse patch = jira.patchScript(new RestScriptPatchingRequest("Specification done_script", "done();"), configuration);
    assertEquals(Status.OK, patch.getStatus());
    assertEquals(1, patch.getCount());

    final RestActivationResponse activation = jira.executeActivator(new RestActivationRequest(ExportZip.ACTIVATOR, ExportZip.ACTIVITY, "alice", "Spec"), configuration);
    assertEquals(Status.OK, activation.getStatus());
    assertEquals(List.of("LIBRARY Helpers: function helper() { return 42; }", "SCRIPT Specification done_script: done();"),
        activation.getPartialResults().stream().map(ActivationResultDetail::getMessage).collect(Collectors.toList()));

    final long now = System.currentTimeMillis();
    final RestStatisticResponse statistic = jira.statistic(new RestStatisticRequest(new Date(now - 60_000), new Date(now + 60_000)), configuration);
    assertEquals(Status.OK, statistic.getStatus());
    assertEquals(Set.of("alice"), statistic.getPeriods().get(0).getUsers());
  }

  @Test
  void patchWithoutExportIsProjectNotFound() {
    final SystemConfiguration configuration = configuration();
    configuration.setProject("nothing-exported");
    assertEquals(Status.ALM_PROJECT_NOT_FOUND, jira.patchScript(new RestScriptPatchingRequest("a", "b"), configuration).getStatus());
  }

  @Test
  void wrongPasswordIsAnAuthorizationError() {
    assertEquals(Status.PROCESSOR_AUTHORIZATION_ERROR, jira.info(configuration(base(server, "http"), "wrong")).getStatus());
  }

  @Test
  void nothingListeningIsSystemNotFound() throws Exception {
    final int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    assertEquals(Status.PROCESSOR_SYSTEM_NOT_FOUND, jira.info(configuration("http://localhost:" + port + "/", "secret")).getStatus());
  }

  @Test
  void unknownPathIsServiceNotFound() {
    assertEquals(Status.PROCESSOR_SERVICE_NOT_FOUND, jira.info(configuration(base(server, "http") + "elsewhere/", "secret")).getStatus());
  }

  /** a certificate made at run time, self-signed and for another host name */
  @Test
  void acceptSslReachesASelfSignedServer(@TempDir final Path dir) throws Exception {
    final String keystore = dir.resolve("keystore.p12").toString();
    final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=stand-in", "-storetype", "PKCS12", "-keystore", keystore,
        "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    final SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(keystore);
    ssl.setKeyStorePassword("changeit");
    final Server https = new Server();
    final ServerConnector connector = new ServerConnector(https, ssl);
    connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
    https.addConnector(connector);
    JiraStandIn.start(https, "jira", "secret");
    try {
      final SystemConfiguration configuration = configuration(base(https, "https"), "secret");
      assertEquals(Status.PROCESSOR_UNEXPECTED, jira.info(configuration).getStatus());
      configuration.setAcceptSsl(true);
      assertEquals(Status.OK, jira.info(configuration).getStatus());
    } finally {
      https.stop();
    }
  }
}
