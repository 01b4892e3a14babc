package de.welvenor.enactment.stubs.rtc;

import com.ibm.team.repository.service.TeamRawService;

import de.welvenor.enactment.message.activation.RestActivationRequest;
import de.welvenor.enactment.message.activation.RestActivationResponse;
import de.welvenor.enactment.message.info.RestInfoResponse;
import de.welvenor.enactment.message.scripting.RestScriptingRequest;
import de.welvenor.enactment.message.scripting.RestScriptingResponse;
import de.welvenor.enactment.message.workflow.RestExportResponse;
import de.welvenor.enactment.stubs.WorkflowHost;
import de.welvenor.enactment.system.RtcSystem;
import de.welvenor.enactment.workflow.model.Workflow;
import de.welvenor.rtc.core.exception.NotFoundException;
import de.welvenor.rtc.projectareaconfigurator.facade.common.IConfigService;
import de.welvenor.rtc.scriptreplacer.service.facade.impl.ScriptReplacerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for an RTC server carrying the services RtcSystem calls (the real one is a host program
 * outside this project). HTTP on localhost: the form login with the user and password given at start
 * (a JSESSIONID session, the auth-failed header on bad credentials), then the service paths, read
 * with the library's message classes, the workflow part through {@link WorkflowHost}. The patch
 * service is the project's own ScriptReplacerService, handed the host's IConfigService.
 * Started with the arguments PORT USER PASSWORD by the command in README.md.
 */
public class RtcStandIn extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final String XML_UTF8 = "application/xml;charset=UTF-8";

  private static final String USER = "user";

  public static void main(final String[] args) throws Exception {
    final Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
    start(server, args[1], args[2]).join();
  }

  /** serves the stand-in on the connectors of the server and starts it */
  public static Server start(final Server server, final String user, final String password) throws Exception {
    final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(new ServletHolder(new RtcStandIn(user, password)), "/*");
    server.setHandler(context);
    server.start();
    return server;
  }

  private final String user;

  private final String password;

  private final transient WorkflowHost host = new WorkflowHost();

  private final transient ScriptReplacerService scriptReplacer = new ScriptReplacerService();

  private RtcStandIn(final String user, final String password) {
    this.user = user;
    this.password = password;
    scriptReplacer.addService(IConfigService.class, (projectAreaName, request) -> {
      try {
        return host.replaceScripts(projectAreaName, request.getScriptName(), request.getCode());
      } catch (final NoSuchElementException e) {
        throw new NotFoundException(e.getMessage());
      }
    });
  }

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (!RtcSystem.PATH_IDENTITY.equals(request.getPathInfo())) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else if (loggedIn(request)) {
      response.setContentType("text/plain");
      response.getWriter().print(request.getSession().getAttribute(USER));
    } else {
      response.setHeader(RtcSystem.HEADER_AUTH_KEY, "authrequired");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
  }

  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    if (RtcSystem.PATH_FORM_SUBMIT.equals(request.getPathInfo())) {
      // Accepts only the single user and password given at start, where an RTC server checks them
      // against its user registry. A missing parameter gives null, which fails the comparison.
      if (user.equals(request.getParameter("j_username")) && password.equals(request.getParameter("j_password"))) {
        request.getSession(true).setAttribute(USER, user);
      } else {
        response.setHeader(RtcSystem.HEADER_AUTH_KEY, RtcSystem.HEADER_AUTH_FAILED_VALUE);
      }
      return;
    }
    // Checks only that X-Jazz-CSRF-Prevent is present and ignores its value. A Jazz server expects
    // the header to carry the session's JSESSIONID value.
    if (!loggedIn(request) || request.getHeader("X-Jazz-CSRF-Prevent") == null) {
      response.setHeader(RtcSystem.HEADER_AUTH_KEY, "authrequired");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    final String path = String.valueOf(request.getPathInfo()).substring(1);
    if (RtcSystem.PATH_PATCH_SERVICE.equals(path)) {
      scriptReplacer.perform_POST(path, request, response);
      return;
    }
    final String project = request.getParameter("project");
    response.setContentType(XML_UTF8);
    try (InputStream input = request.getInputStream(); OutputStream output = response.getOutputStream()) {
      if (RtcSystem.PATH_INFO_SERVICE.equals(path)) {
        RestInfoResponse.write(host.info(), output, false);
      } else if (RtcSystem.PATH_SCRIPT_SERVICE.equals(path)) {
        RestScriptingResponse.write(host.execute(RestScriptingRequest.read(input)), output, false);
      } else if (RtcSystem.PATH_WORKFLOW_SERVICE.equals(path)) {
        RestExportResponse.write(host.export(project, request.getParameter("version"), Workflow.read(input)), output, false);
      } else if (RtcSystem.PATH_EXECUTE_ACTIVATOR_SERVICE.equals(path)) {
        RestActivationResponse.write(host.activate(project, RestActivationRequest.read(input)), output, false);
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } catch (final JAXBException e) {
      throw new ServletException(e);
    }
  }

  private static boolean loggedIn(final HttpServletRequest request) {
    final HttpSession session = request.getSession(false);
    return session != null && session.getAttribute(USER) != null;
  }
}
