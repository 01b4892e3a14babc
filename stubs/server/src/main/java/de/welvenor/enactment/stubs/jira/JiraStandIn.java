package de.welvenor.enactment.stubs.jira;

import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.activation.RestActivationRequest;
import de.welvenor.enactment.message.activation.RestActivationResponse;
import de.welvenor.enactment.message.configuration.RestConfigurationRequest;
import de.welvenor.enactment.message.configuration.RestConfigurationResponse;
import de.welvenor.enactment.message.info.RestInfoResponse;
import de.welvenor.enactment.message.scripting.RestScriptPatchingRequest;
import de.welvenor.enactment.message.scripting.RestScriptPatchingResponse;
import de.welvenor.enactment.message.scripting.RestScriptingRequest;
import de.welvenor.enactment.message.scripting.RestScriptingResponse;
import de.welvenor.enactment.message.statistic.RestStatisticRequest;
import de.welvenor.enactment.message.statistic.RestStatisticResponse;
import de.welvenor.enactment.message.workflow.RestExportResponse;
import de.welvenor.enactment.stubs.WorkflowHost;
import de.welvenor.enactment.workflow.model.Workflow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.NoSuchElementException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for a Jira server carrying the rest/welvenor/1.0 service that JiraSystem calls (the
 * real one is a host program outside this project). HTTP on localhost, Basic credentials given at
 * start; reads each request with the library's message classes and answers application/xml
 * computed from it, the workflow part through {@link WorkflowHost}.
 * Started with the arguments PORT USER PASSWORD by the command in README.md.
 */
public class JiraStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final String XML_UTF8 = "application/xml;charset=UTF-8";

  public static void main(final String[] args) throws Exception {
    final Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
    start(server, args[1], args[2]).join();
  }

  /** serves the stand-in on the connectors of the server and starts it */
  public static Server start(final Server server, final String user, final String password) throws Exception {
    final ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new JiraStandIn(user, password)), "/rest/welvenor/1.0/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  private final String authorization;

  private final transient WorkflowHost host = new WorkflowHost();

  private JiraStandIn(final String user, final String password) {
    authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // Only the one user and password given at start get through, and the check compares the whole
    // Authorization header as a fixed string, so a request whose header is encoded or cased in any
    // other way gets 401. A real Jira checks the credentials against its own user accounts.
    if (!authorization.equals(request.getHeader("Authorization"))) {
      response.setHeader("WWW-Authenticate", "Basic realm=\"jira stand-in\"");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    super.service(request, response);
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    try {
      if ("/info".equals(request.getPathInfo())) {
        response.setContentType(XML_UTF8);
        RestInfoResponse.write(host.info(), response.getOutputStream(), false);
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } catch (final JAXBException e) {
      throw new ServletException(e);
    }
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    final String path = String.valueOf(request.getPathInfo());
    response.setContentType(XML_UTF8);
    try (InputStream input = request.getInputStream(); OutputStream output = response.getOutputStream()) {
      if ("/configuration".equals(path)) {
        final RestConfigurationRequest configuration = RestConfigurationRequest.read(input);
        final String message = "configured " + configuration.getKey() + "=" + configuration.getValue();
        RestConfigurationResponse.write(new RestConfigurationResponse(Status.OK, message), output, false);
      } else if ("/script".equals(path)) {
        RestScriptingResponse.write(host.execute(RestScriptingRequest.read(input)), output, false);
      } else if (path.startsWith("/script/patch/")) {
        RestScriptPatchingResponse.write(patch(project(path), RestScriptPatchingRequest.read(input)), output, false);
      } else if (path.startsWith("/workflow/")) {
        final Workflow workflow = Workflow.read(input);
        final String version = workflow.getVersion() + "." + workflow.getMinorVersion();
        RestExportResponse.write(host.export(project(path), version, workflow), output, false);
      } else if (path.startsWith("/execute-activator/")) {
        RestActivationResponse.write(host.activate(project(path), RestActivationRequest.read(input)), output, false);
      } else if ("/statistic".equals(path)) {
        RestStatisticResponse.write(host.statistic(RestStatisticRequest.read(input)), output, false);
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } catch (final JAXBException e) {
      throw new ServletException(e);
    }
  }

  private RestScriptPatchingResponse patch(final String project, final RestScriptPatchingRequest patching) {
    try {
      final RestScriptPatchingResponse response = new RestScriptPatchingResponse();
      response.setCount(host.replaceScripts(project, patching.getScriptName(), patching.getCode()));
      return response;
    } catch (final NoSuchElementException e) {
      return new RestScriptPatchingResponse(Status.ALM_PROJECT_NOT_FOUND, e.getMessage());
    }
  }

  /** the last path segment */
  private static String project(final String path) {
    return path.substring(path.lastIndexOf('/') + 1);
  }
}
