/*
 * Sends scripting, script-patching, workflow-export and info requests to a remote server over
 * HTTP, each one after a fresh login. Every operation builds its own cookie store and client with
 * automatic redirects off, runs performAuthentication, and only when that yields OK posts to a
 * service path under the base URI. Login follows 302/303 redirects by hand and stores the last
 * redirect response in a field; handleJsaServer reads that field to decide on an extra
 * Basic-credentials login before the form login. The session cookie's value is copied into a CSRF
 * header on each service request, and the reply is mapped to a parsed body on 200,
 * service-not-found on 404, and an unexpected-status response otherwise.
 */
package de.welvenor.enactment.system;

import de.welvenor.enactment.message.Status;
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
import de.welvenor.enactment.workflow.model.Workflow;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one piece of state across calls, lastRedirectResponse, which performAuthentication resets
 * and followRedirects overwrites. The service methods need the login to have run on the same
 * client, because that client's cookie store holds the session cookie they copy into a header.
 */
public class RtcSystem extends AbstractEnactmentSystem {
  /**
   * Compared case-insensitively with the last HEADER_AUTH_KEY header of the form-login response; a
   * match ends the login with an authorization error whatever the status code.
   */
  public static final String HEADER_AUTH_FAILED_VALUE = "authfailed";

  public static final String HEADER_AUTH_KEY = "X-com-ibm-team-repository-web-auth-msg";
  /**
   * Request header that carries the JSESSIONID cookie value on every service call.
   */
  private static final String HEADER_CSRF_PREVENT = "X-Jazz-CSRF-Prevent";
  /**
   * Its presence on the last redirect response is required by handleJsaServer, and
   * performAuthentication uses its value as the URL for the Basic-credentials login.
   */
  private static final String JAZZ_JSA_REDIRECT_HEADER = "X-JSA-AUTHORIZATION-REDIRECT";

  public static final String JSESSION_COOKIE = "JSESSIONID";

  private static final Logger LOGGER = LoggerFactory.getLogger(RtcSystem.class);

  /**
   * The login form is posted here as a URL-encoded j_username/j_password body.
   */
  public static final String PATH_FORM_SUBMIT = "/j_security_check";
  /**
   * The first GET of each login goes here; its redirect chain decides whether the
   * Basic-credentials step runs.
   */
  public static final String PATH_IDENTITY = "/authenticated/identity";
  /**
   * This and the other service paths are passed with the base URI and the query parameters to
   * createUriFromPath to build the request URI.
   */
  public static final String PATH_INFO_SERVICE = "de.welvenor.rtc.facade.info.IInfoService";
  public static final String PATH_PATCH_SERVICE = "de.welvenor.rtc.facade.scriptreplacer.IScriptReplacerService";
  public static final String PATH_SCRIPT_SERVICE = "de.welvenor.rtc.facade.scripthandler.IScriptService";

  public static final String PATH_WORKFLOW_SERVICE = "de.welvenor.rtc.facade.stagesimport.IStagesService";
  /**
   * Challenge header read from the last redirect response; handleJsaServer needs at least two
   * occurrences of it.
   */
  private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
  private final String jsaCsrfCookie = null;

  /* needed to catch WWW-Authenticate headers */
  private HttpResponse lastRedirectResponse;

  @Override
  protected RestConfigurationResponse configuration0(RestConfigurationRequest request,
    SystemConfiguration configuration) throws Exception {
    // Every configuration request fails with this exception, before any client is built or any
    // request is sent.
    throw new UnsupportedOperationException();
  }

  /**
   * The given cookie store becomes the client's default, so cookies set during login are sent with
   * the later service calls and can be read back for the CSRF header.
   */
  private CloseableHttpClient createHttpClient(CookieStore cookieStore, SystemConfiguration configuration) {
    HttpClientBuilder builder = HttpClientBuilder.create();
    builder.setDefaultCookieStore(cookieStore);
    // Redirects are turned off so that followRedirects sees every 302/303 hop and can keep the
    // last response, with its WWW-Authenticate headers, for handleJsaServer.
    builder.disableRedirectHandling();
    // Only a "use-system" value of "true" (any case) switches this on; a missing property falls
    // back to "false".
    if (Boolean.parseBoolean(configuration.getProperty("use-system", "false"))) {
      builder.useSystemProperties();
    }
    if (configuration.isAcceptSsl()) {
      initTrustAllSslContext(builder);
    }
    return builder.build();
  }

  @Override
  protected RestScriptingResponse execute0(RestScriptingRequest scripting, SystemConfiguration configuration)
    throws Exception {
    // A new context and cookie store per call mean no session carries over from one operation to
    // the next.
    HttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
      // The response takes the login status; on failure it is returned at once and the payload is
      // never converted or sent.
      RestScriptingResponse response = new RestScriptingResponse(performAuthentication(client, context, configuration));
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }

      LOGGER.debug("transforming scripting request to xml");
      String payload = RestScriptingRequest.convertToXmlString(scripting, false);

      return performScripting(client, context, cookieStore, configuration, payload);
    }
  }

  @Override
  protected RestExportResponse export0(Workflow workflow,
    SystemConfiguration configuration) throws Exception {
    HttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
      RestExportResponse response = new RestExportResponse(performAuthentication(client, context, configuration));
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }

      LOGGER.debug("transforming workflow to xml");
      String payload = Workflow.convertToXmlString(workflow, false);
      // The workflow version goes out as a decimal string, so version 3 becomes the query value
      // "3".
      return performExport(client, context, cookieStore, configuration, payload, Integer.toString(workflow.getVersion()));
    }
  }

  /**
   * Repeats GET requests while the status is 302 or 303 and a Location is present, and returns the
   * status that ends the chain. For example, 302 to A, A answers 303 to B, B answers 200, so the
   * result is 200. A non-redirect status or a missing Location returns the input status without
   * any request and leaves lastRedirectResponse untouched.
   */
  private int followRedirects(CloseableHttpClient client, int statusCode, String location)
    throws ClientProtocolException, IOException {
    int redirectStatusCode = statusCode;
    String redirectLocation = location;
    HttpResponse resp;
    while ((302 == redirectStatusCode || 303 == redirectStatusCode) && null != redirectLocation) {

      HttpGet get = new HttpGet(redirectLocation);
      resp = client.execute(get);
      // Overwritten on each hop, so after the loop it holds the response that ended the chain,
      // such as a 401 with its challenges.
      lastRedirectResponse = resp;
      redirectStatusCode = resp.getStatusLine().getStatusCode();
      redirectLocation = getHeader(resp, HttpHeaders.LOCATION);
      // The body is not needed once status and Location are read, and consuming it frees the
      // connection for the next hop.
      EntityUtils.consume(resp.getEntity());
    }
    return redirectStatusCode;
  }

  @CheckForNull
  private String getHeader(HttpResponse resp, String headerName) {
    String retval = null;
    Header header = resp.getFirstHeader(headerName);
    if (null != header) {
      retval = header.getValue();
    }
    return retval;
  }

  @Override
  public Type getType() {
    return Type.RTC;
  }

  /**
   * Returns true only if there is a recorded redirect response with at least two WWW-Authenticate
   * headers, one containing "Basic" and another containing "Bearer", plus the redirect header. For
   * example, "Basic realm=x" and "Bearer" with the redirect header give true, while a single
   * challenge gives false.
   */
  private Boolean handleJsaServer() throws ClientProtocolException, IOException {

    Boolean basicChallenge = false;
    Boolean bearerChallenge = false;
    Header[] authHeaders;

    if (null == lastRedirectResponse) {
      return false;
    }

    authHeaders = lastRedirectResponse.getHeaders(WWW_AUTHENTICATE_HEADER);
    // With fewer than two challenges, both schemes cannot be offered as separate headers.
    if (2 > authHeaders.length) {
      return false;
    }

    for (Header theHeader : authHeaders) {
      // The match is a case-sensitive substring test, and because of the else-if, a single header
      // containing both words counts only as Basic.
      if (theHeader.getValue().contains("Basic")) {
        basicChallenge = true;
      } else if (theHeader.getValue().contains("Bearer")) {
        bearerChallenge = true;
      }
    }

    if (basicChallenge && bearerChallenge) {

      Header jsaRedirectHeader = lastRedirectResponse.getFirstHeader(JAZZ_JSA_REDIRECT_HEADER);
      if (null == jsaRedirectHeader) {
        return false;
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  protected RestInfoResponse info0(SystemConfiguration configuration) throws Exception {
    HttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
      Status status = performAuthentication(client, context, configuration);
      RestInfoResponse response = new RestInfoResponse(status);
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }
      return performInfoRequest(client, context, cookieStore, configuration);
    }
  }

  @Override
  protected RestScriptPatchingResponse patchScript0(RestScriptPatchingRequest patching,
    SystemConfiguration configuration) throws Exception {
    HttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
      RestScriptPatchingResponse response = new RestScriptPatchingResponse(
        performAuthentication(client, context, configuration));
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }

      LOGGER.debug("transforming patching request to xml");
      String payload = RestScriptPatchingRequest.convertToXmlString(patching, false);
      return performPatching(client, context, cookieStore, configuration, payload);
    }
  }

  /* form-encodes a value, leaving null as is */
  private static String encodeFormValue(String value) throws UnsupportedEncodingException {
    return null == value ? null : URLEncoder.encode(value, "UTF-8");
  }

  /**
   * Runs up to three stages on the shared client: a GET to the identity path with its redirects,
   * an optional Basic-credentials login when that chain ends in 401 with both challenges, and a
   * form post whose redirect chain must end in 200 for OK. Any other outcome yields
   * PROCESSOR_AUTHORIZATION_ERROR.
   */
  private Status performAuthentication(CloseableHttpClient client, HttpContext context, SystemConfiguration configuration)
    throws Exception {
    int statusCode = -1;
    String location = null;

    final URI baseUri = configuration.getBaseUri();
    final String username = configuration.getUsername();
    final String password = configuration.getPassword();
    // the JSA check reads only redirects of this login
    lastRedirectResponse = null;

    HttpGet authRequest = new HttpGet(baseUri + PATH_IDENTITY);
    HttpResponse response = client.execute(authRequest);
    statusCode = response.getStatusLine().getStatusCode();
    location = getHeader(response, HttpHeaders.LOCATION);
    EntityUtils.consume(response.getEntity());

    statusCode = followRedirects(client, statusCode, location);

    // handleJsaServer is consulted only on 401. If the identity GET itself returned 401 with no
    // redirect, no redirect was recorded and this step is skipped.
    if (401 == statusCode && handleJsaServer()) {
      // handleJsaServer has already checked that this header exists, so getFirstHeader cannot
      // return null here.
      String redirectHeader = lastRedirectResponse.getFirstHeader(JAZZ_JSA_REDIRECT_HEADER).getValue();
      authRequest = new HttpGet(redirectHeader + "&prompt=none");
      String credentials = username + ":" + password;
      // The credentials are "username:password" in UTF-8, Base64-encoded; for example "a:b" gives
      // "Basic YTpi".
      authRequest.setHeader(HttpHeaders.AUTHORIZATION,
        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
      response = client.execute(authRequest);
      statusCode = response.getStatusLine().getStatusCode();
      // Headers stay readable after the entity is consumed, so Location is still taken from this
      // response on the next line.
      EntityUtils.consume(response.getEntity());
      // The status from this stage is replaced by the form post's status below, and the form login
      // runs whether or not this step succeeds.
      statusCode = followRedirects(client, statusCode, getHeader(response, HttpHeaders.LOCATION));
    }

    HttpPost securityCheck = new HttpPost(baseUri + PATH_FORM_SUBMIT);
    // For username "a b" and password "x&y" the body is "j_username=a+b&j_password=x%26y".
    StringEntity entity = new StringEntity(
      "j_username=" + encodeFormValue(username) + "&j_password=" + encodeFormValue(password), StandardCharsets.UTF_8);
    securityCheck.setHeader("Accept", "*/*");
    securityCheck.setHeader("X-Requested-With", "XMLHttpRequest");
    securityCheck.setEntity(entity);
    securityCheck.addHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");
    securityCheck.addHeader("OSLC-Core-Version", "2.0");
    if (jsaCsrfCookie != null) {
      securityCheck.addHeader(HttpHeaders.COOKIE, jsaCsrfCookie);
    }

    response = client.execute(securityCheck);
    statusCode = response.getStatusLine().getStatusCode();

    String jazzAuthMessage = null;
    // The last header with this name is used if the server sends several.
    Header jazzAuthMessageHeader = response.getLastHeader(HEADER_AUTH_KEY);
    if (jazzAuthMessageHeader != null) {
      jazzAuthMessage = jazzAuthMessageHeader.getValue();
    }

    if (jazzAuthMessage != null && jazzAuthMessage.equalsIgnoreCase(HEADER_AUTH_FAILED_VALUE)) {
      EntityUtils.consume(response.getEntity());
      return Status.PROCESSOR_AUTHORIZATION_ERROR;
    }

    // After a 200, followRedirects returns 200 unchanged. After a 302, the chain is followed, and
    // a 302 with no Location stays 302, which the final check turns into an error.
    if (statusCode == 200 || statusCode == 302) {
      location = getHeader(response, HttpHeaders.LOCATION);
      EntityUtils.consume(response.getEntity());
      statusCode = followRedirects(client, statusCode, location);
    } else {
      EntityUtils.consume(response.getEntity());
      return Status.PROCESSOR_AUTHORIZATION_ERROR;
    }
    return statusCode == 200 ? Status.OK : Status.PROCESSOR_AUTHORIZATION_ERROR;
  }

  /**
   * Posts the workflow XML with the project and version as query parameters, then maps the reply
   * status.
   */
  private RestExportResponse performExport(CloseableHttpClient client, HttpContext context, CookieStore cookieStore,
    SystemConfiguration configuration, String workflow, String version) throws Exception {
    List<NameValuePair> parameters = new ArrayList<>();
    String project = configuration.getProject();
    parameters.add(new BasicNameValuePair("project", project));
    parameters.add(new BasicNameValuePair("version", version));

    URI uri = createUriFromPath(configuration.getBaseUri(), PATH_WORKFLOW_SERVICE, parameters);
    LOGGER.debug("rtc uri: {}", uri);
    HttpPost request = new HttpPost(uri);
    request.setHeader(ACCEPT_XML_HEADER);
    request.setEntity(new StringEntity(workflow, APPLICATION_XML_UTF8));

    // Copies the value of the first JSESSIONID cookie from the login into the CSRF header; if the
    // store has none, the request is sent without that header.
    for (Cookie cookie : cookieStore.getCookies()) {
      if (JSESSION_COOKIE.equals(cookie.getName())) {
        String value = cookie.getValue();
        LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
        request.addHeader(HEADER_CSRF_PREVENT, value);
        break;
      }
    }

    // The response is closed by try-with-resources, and the finally block consumes the entity even
    // when reading it throws.
    try (CloseableHttpResponse response = client.execute(request, context)) {
      HttpEntity entity = response.getEntity();
      try {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        // Only 200 is parsed; 404 is reported as a missing service, and any other code is reported
        // with its number in the message, e.g. "unexpected status code 500".
        if (statusCode == 200) {
          return readRestExportResponse(entity);
        } else if (statusCode == 404) {
          return new RestExportResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
        } else {
          return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
        }
      } finally {
        EntityUtils.consumeQuietly(entity);
      }
    }
  }

  /**
   * Posts with no body and no query parameters. The reply is mapped the same way as for the other
   * services.
   */
  private RestInfoResponse performInfoRequest(CloseableHttpClient client, HttpContext context, CookieStore cookieStore,
    SystemConfiguration configuration) throws Exception {

    URI uri = createUriFromPath(configuration.getBaseUri(), PATH_INFO_SERVICE, new ArrayList<NameValuePair>());
    LOGGER.debug("rtc uri: {}", uri);
    HttpPost request = new HttpPost(uri);
    request.setHeader(ACCEPT_XML_HEADER);

    for (Cookie cookie : cookieStore.getCookies()) {
      if (JSESSION_COOKIE.equals(cookie.getName())) {
        String value = cookie.getValue();
        LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
        request.addHeader(HEADER_CSRF_PREVENT, value);
        break;
      }
    }

    try (CloseableHttpResponse response = client.execute(request, context)) {
      HttpEntity entity = response.getEntity();
      try {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        if (statusCode == 200) {
          return readRestInfoResponse(entity);
        } else if (statusCode == 404) {
          return new RestInfoResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
        } else {
          return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
        }
      } finally {
        EntityUtils.consumeQuietly(entity);
      }
    }
  }

  /**
   * Unlike the export, the project goes into a parameter named projectAreaName, and the patching
   * request XML forms the body.
   */
  private RestScriptPatchingResponse performPatching(CloseableHttpClient client, HttpContext context,
    CookieStore cookieStore, SystemConfiguration configuration, String payload) throws Exception {
    List<NameValuePair> parameters = new ArrayList<>();
    String project = configuration.getProject();
    parameters.add(new BasicNameValuePair("projectAreaName", project));

    URI uri = createUriFromPath(configuration.getBaseUri(), PATH_PATCH_SERVICE, parameters);
    LOGGER.debug("patching service rtc uri: {}", uri);
    HttpPost request = new HttpPost(uri);
    request.setHeader(ACCEPT_XML_HEADER);
    request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

    for (Cookie cookie : cookieStore.getCookies()) {
      if (JSESSION_COOKIE.equals(cookie.getName())) {
        String value = cookie.getValue();
        LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
        request.addHeader(HEADER_CSRF_PREVENT, value);
        break;
      }
    }

    try (CloseableHttpResponse response = client.execute(request, context)) {
      HttpEntity entity = response.getEntity();
      try {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == 200) {
          return readRestScriptPatchingResponse(entity);
        } else if (statusCode == 404) {
          return new RestScriptPatchingResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
        } else {
          return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
        }
      } finally {
        EntityUtils.consumeQuietly(entity);
      }
    }
  }

  /**
   * Posts the scripting XML with no query parameters; session header and status mapping match the
   * other service calls.
   */
  private RestScriptingResponse performScripting(CloseableHttpClient client, HttpContext context,
    CookieStore cookieStore, SystemConfiguration configuration, String payload) throws Exception {

    URI uri = createUriFromPath(configuration.getBaseUri(), PATH_SCRIPT_SERVICE, new ArrayList<NameValuePair>());
    LOGGER.debug("rtc uri: {}", uri);
    HttpPost request = new HttpPost(uri);
    request.setHeader(ACCEPT_XML_HEADER);
    request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

    for (Cookie cookie : cookieStore.getCookies()) {
      if (JSESSION_COOKIE.equals(cookie.getName())) {
        String value = cookie.getValue();
        LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
        request.addHeader(HEADER_CSRF_PREVENT, value);
        break;
      }
    }

    try (CloseableHttpResponse response = client.execute(request, context)) {
      HttpEntity entity = response.getEntity();
      try {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode == 200) {
          return readRestScriptingResponse(entity);
        } else if (statusCode == 404) {
          return new RestScriptingResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
        } else {
          return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
        }
      } finally {
        EntityUtils.consumeQuietly(entity);
      }
    }
  }

  @Override
  protected RestStatisticResponse statistic0(RestStatisticRequest statistic, SystemConfiguration configuration)
    throws Exception {
    // Every statistic request fails with this exception without contacting the server.
    throw new UnsupportedOperationException();
  }
}
