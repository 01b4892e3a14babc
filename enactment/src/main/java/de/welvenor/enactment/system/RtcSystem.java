/*
 * Connects over HTTP with Apache HttpClient to a remote server registered under the type "rtc",
 * where it runs scripts, exports workflows, patches scripts, reads info and executes activators.
 * Each of these operations builds a fresh cookie store and a client that does not follow
 * redirects, then logs in through performAuthentication. Only if that login succeeds does it post
 * an XML payload to a named service path, copying the JSESSIONID cookie value into a CSRF header.
 * Every service reply maps the same way: 200 is parsed, 404 becomes service-not-found and any
 * other code becomes an unexpected status. The lastRedirectResponse field carries headers from
 * followRedirects to handleJsaServer within one login, so each login resets it first.
 */
package de.welvenor.enactment.system;

import static org.apache.http.HttpStatus.SC_NOT_FOUND;
import static org.apache.http.HttpStatus.SC_OK;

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
import de.welvenor.enactment.workflow.WorkflowConstants.EnactmentActivatorSubType;
import de.welvenor.enactment.workflow.element.ElementBuilderCollection;
import de.welvenor.enactment.workflow.element.ScriptElementBuilder;
import de.welvenor.enactment.workflow.event.EventBuilderCollection;
import de.welvenor.enactment.workflow.event.SaveEventBuilderV1;
import de.welvenor.enactment.workflow.event.StepByStepEventBuilder;
import de.welvenor.enactment.workflow.event.TransitionEventBuilderV1;
import de.welvenor.enactment.workflow.event.TransitionEventBuilderV2;
import de.welvenor.enactment.workflow.model.Workflow;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.xml.bind.JAXBException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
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
 * Enactment system for the "rtc" type; configuration and statistic requests are not supported, and
 * every other operation needs a fresh login.
 */
public class RtcSystem extends AbstractEnactmentSystem {

  public static final String HEADER_AUTH_FAILED_VALUE = "authfailed";

  /**
   * Header read from the form-login reply; a value equal, ignoring case, to
   * HEADER_AUTH_FAILED_VALUE means the credentials were rejected, whatever the status code.
   */
  public static final String HEADER_AUTH_KEY = "X-com-ibm-team-repository-web-auth-msg";

  /**
   * Sent on every service request, carrying the value of the JSESSIONID cookie obtained during
   * login.
   */
  private static final String HEADER_CSRF_PREVENT = "X-Jazz-CSRF-Prevent";

  private static final String JAZZ_JSA_LOGIN_HEADER = "X-JSA-LOGIN-REQUIRED";

  /**
   * Its value is the URL used for the Basic-credential login; "&prompt=none" is appended to it
   * directly, so the value is expected to hold a query string already.
   */
  private static final String JAZZ_JSA_REDIRECT_HEADER = "X-JSA-AUTHORIZATION-REDIRECT";

  public static final String JSESSION_COOKIE = "JSESSIONID";

  private static final Logger LOGGER = LoggerFactory.getLogger(RtcSystem.class);

  /**
   * Appended to the base URI by plain string concatenation, as is PATH_IDENTITY, so a base URI
   * ending in "/" yields a doubled slash.
   */
  public static final String PATH_FORM_SUBMIT = "/j_security_check";

  public static final String PATH_IDENTITY = "/authenticated/identity";

  /**
   * The service names here are passed as the path to createUriFromPath together with any query
   * parameters.
   */
  public static final String PATH_INFO_SERVICE = "de.welvenor.rtc.facade.info.IInfoService";

  public static final String PATH_PATCH_SERVICE = "de.welvenor.rtc.facade.scriptreplacer.IScriptReplacerService";

  public static final String PATH_SCRIPT_SERVICE = "de.welvenor.rtc.facade.scripthandler.IScriptService";

  public static final String PATH_WORKFLOW_SERVICE = "de.welvenor.rtc.facade.stagesimport.IStagesService";

  public static final String PATH_EXECUTE_ACTIVATOR_SERVICE = "de.welvenor.rtc.facade.execution.IExecuteActivatorService";



  private final String jsaCsrfCookie = null;


  /**
   * Last response fetched while following a redirect; its entity is already consumed, so only its
   * status and headers are usable, and it is overwritten on each hop and reset by each login.
   */
  private HttpResponse lastRedirectResponse;;

  public RtcSystem() {

  }

  /**
   * Always throws, so configuration requests cannot be served by this system.
   */
  @Override
  protected RestConfigurationResponse configuration0(RestConfigurationRequest configuration, SystemConfiguration systemConfiguration) {
    throw new UnsupportedOperationException();
  }

  /**
   * Redirect handling is off so that followRedirects sees each 302/303 and records its headers;
   * the shared cookie store keeps the login session cookies for the later service call and for the
   * CSRF header.
   */
  private CloseableHttpClient createHttpClient(CookieStore cookieStore, SystemConfiguration systemConfiguration) {
    HttpClientBuilder builder = HttpClientBuilder.create();
    builder.setDefaultCookieStore(cookieStore);
    builder.disableRedirectHandling();
    // Only the property value "true", in any letter case, enables system properties; a missing
    // property defaults to "false".
    if (Boolean.parseBoolean(systemConfiguration.getProperty("use-system", "false"))) {
      builder.useSystemProperties();
    }
    if (systemConfiguration.isAcceptSsl()) {
      initTrustAllSslContext(builder);
    }
    return builder.build();
  }

  /**
   * Logs in, then sends the scripting request as XML; on a failed login the status is returned
   * without contacting the script service.
   */
  @Override
  protected RestScriptingResponse execute0(RestScriptingRequest scripting, SystemConfiguration systemConfiguration) throws Exception {
    // The context is used only for the service request; the login requests run without it and rely
    // on the cookie store alone.
    BasicHttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, systemConfiguration)) {
      RestScriptingResponse response = new RestScriptingResponse(performAuthentication(client, systemConfiguration));
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }
      LOGGER.debug("transforming scripting request to xml");
      String payload = RestScriptingRequest.convertToXmlString(scripting, false);
      return performScripting(client, context, cookieStore, systemConfiguration, payload);
    }
  }

  /**
   * The export data is converted to a Workflow before any network call, so a conversion failure
   * raises before connecting.
   */
  @Override
  protected RestExportResponse export0(ExportData data, SystemConfiguration systemConfiguration) throws Exception {
    Workflow workflow = convertToWorkflow(data);
    BasicHttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, systemConfiguration)) {
      RestExportResponse response = new RestExportResponse(performAuthentication(client, systemConfiguration));
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }
      LOGGER.debug("transforming workflow to xml");
      String payload = Workflow.convertToXmlString(workflow, false);
      // The workflow version goes out as a decimal string query parameter, for example version 3
      // becomes "3".
      return performExport(client, context, cookieStore, systemConfiguration, payload, Integer.toString(workflow.getVersion()));
    }
  }

  /**
   * Issues a GET for each 302 or 303 that has a Location header and returns the first status that
   * is neither, or that lacks a location; for example 302, then 302, then 200 returns 200. A
   * non-redirect status is returned unchanged and leaves lastRedirectResponse as it was.
   */
  private int followRedirects(CloseableHttpClient client, int statusCode, @CheckForNull String location) throws IOException {
    int theStatusCode = statusCode;
    String theLocation = location;
    while ((HttpStatus.SC_MOVED_TEMPORARILY == theStatusCode || HttpStatus.SC_SEE_OTHER == theStatusCode) && null != theLocation) {
      HttpGet get = new HttpGet(theLocation);
      lastRedirectResponse = client.execute(get);
      theStatusCode = lastRedirectResponse.getStatusLine().getStatusCode();
      theLocation = getLocationFromHeader(lastRedirectResponse);
      // Draining each hop's entity releases the connection before the next request on the same
      // client.
      EntityUtils.consume(lastRedirectResponse.getEntity());
    }
    return theStatusCode;
  }

  @CheckForNull
  private String getLocationFromHeader(HttpResponse resp) {
    String retval = null;
    Header header = resp.getFirstHeader(HttpHeaders.LOCATION);
    if (null != header) {
      retval = header.getValue();
    }
    return retval;
  }

  @Override
  public String getType() {
    // Also used as the key for the event and element builder collections below.
    return "rtc";
  }

  @Override
  public EventBuilderCollection getEventBuilderCollection() {
    // A new collection is built on each call; ALL_AT_ONCE receives its own
    // TransitionEventBuilderV2 instance, separate from the one for TRANSITION_WF_V2.
    EventBuilderCollection eventBuilderCollection = new EventBuilderCollection(getType());
    eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.TRANSITION_WF_V1, new TransitionEventBuilderV1());
    eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.SAVE_WF_V1, new SaveEventBuilderV1());
    eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.TRANSITION_WF_V2, new TransitionEventBuilderV2());
    eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.STEP_BY_STEP, new StepByStepEventBuilder());
    eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.ALL_AT_ONCE, new TransitionEventBuilderV2());
    return eventBuilderCollection;
  }

  @Override
  public ElementBuilderCollection getElementBuilderCollection() throws IOException {
    ElementBuilderCollection elementBuilderCollection = new ElementBuilderCollection(getType());
    String stepByStepScript = readScript("javascript/rtc/stepByStep.js");
    elementBuilderCollection.addElementBuilder(EnactmentActivatorSubType.STEP_BY_STEP, new ScriptElementBuilder(stepByStepScript));
    String allAtOnceScript = readScript("javascript/rtc/allAtOnce.js");
    elementBuilderCollection.addElementBuilder(EnactmentActivatorSubType.ALL_AT_ONCE, new ScriptElementBuilder(allAtOnceScript));
    return elementBuilderCollection;
  }

  /**
   * Returns true only when the last redirect response carries at least two WWW-Authenticate
   * headers, among them one containing "Basic" and another containing "Bearer", plus the JSA
   * redirect header. For example, "Basic realm=x" and "Bearer" with the redirect header present
   * give true.
   */
  private Boolean handleJsaServer() {
    if (null == lastRedirectResponse) {
      return false;
    }
    Header[] authHeaders = lastRedirectResponse.getHeaders(HttpHeaders.WWW_AUTHENTICATE);
    if (2 > authHeaders.length) {
      return false;
    }
    boolean basicChallenge = false;
    boolean bearerChallenge = false;

    for (Header theHeader : authHeaders) {
      // Because of the else-if, a single header naming both schemes counts only as Basic, so it
      // cannot satisfy both flags alone.
      if (theHeader.getValue().contains("Basic")) {
        basicChallenge = true;
      } else if (theHeader.getValue().contains("Bearer")) {
        bearerChallenge = true;
      }
    }
    if (basicChallenge && bearerChallenge) {
      Header jsaRedirectHeader = lastRedirectResponse.getFirstHeader(JAZZ_JSA_REDIRECT_HEADER);
      return null != jsaRedirectHeader;
    }
    return false;
  }

  /**
   * Logs in and then asks the info service; a failed login returns its status unchanged.
   */
  @Override
  protected RestInfoResponse info0(SystemConfiguration systemConfiguration) throws Exception {
    BasicHttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, systemConfiguration)) {
      RestInfoResponse response = new RestInfoResponse(performAuthentication(client, systemConfiguration));
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }
      return performInfoRequest(client, context, cookieStore, systemConfiguration);
    }
  }

  /**
   * Maps 200 to 299 to OK, so for example 204 gives OK while 302 or 401 give PROCESSOR_UNEXPECTED
   * rather than an authorization error.
   */
  private Status mapStatus(int statusCode) {
    // 502 is counted as a success as well
    if ((statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) || HttpStatus.SC_BAD_GATEWAY == statusCode) {
      return Status.OK;
    }
    return Status.PROCESSOR_UNEXPECTED;
  }

  /**
   * Logs in, then sends the patching request as XML to the patch service; on a failed login the
   * status is returned without contacting that service.
   */
  @Override
  protected RestScriptPatchingResponse patchScript0(RestScriptPatchingRequest patching, SystemConfiguration systemConfiguration) throws Exception {
    BasicHttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();
    try (CloseableHttpClient client = createHttpClient(cookieStore, systemConfiguration)) {
      RestScriptPatchingResponse response = new RestScriptPatchingResponse(performAuthentication(client, systemConfiguration));
      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }
      LOGGER.debug("transforming patching request to xml");
      String payload = RestScriptPatchingRequest.convertToXmlString(patching, false);
      return performPatching(client, context, cookieStore, systemConfiguration, payload);
    }
  }

  /**
   * A null value becomes the literal text "null"; otherwise it is form-encoded as UTF-8, for
   * example "a b&c" becomes "a+b%26c". Passing the charset by name uses the overload that declares
   * UnsupportedEncodingException, which is an IOException.
   */
  private static String encodeFormValue(String value) throws IOException {
    return value == null ? "null" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
  }

  /**
   * Requests the identity page and follows its redirects; only a final 401 with a JSA challenge
   * leads to a Basic-credential login, and every other outcome falls through to the form login.
   */
  private Status performAuthentication(CloseableHttpClient client, SystemConfiguration systemConfiguration) throws Exception {
    URI baseUri = systemConfiguration.getBaseUri();
    String username = systemConfiguration.getUsername();
    String password = systemConfiguration.getPassword();
    // the JSA check reads only redirects of this login
    lastRedirectResponse = null;

    HttpGet authRequest = new HttpGet(baseUri + PATH_IDENTITY);
    HttpResponse response = client.execute(authRequest);
    int statusCode = response.getStatusLine().getStatusCode();
    String location = getLocationFromHeader(response);
    EntityUtils.consume(response.getEntity());
    statusCode = followRedirects(client, statusCode, location);
    // Any other final status, even 200, continues to the form login below.
    if (HttpStatus.SC_UNAUTHORIZED == statusCode) {

      if (handleJsaServer()) {
        // The header cannot be null here, because handleJsaServer returned true only after finding
        // it.
        String redirectHeader = lastRedirectResponse.getFirstHeader(JAZZ_JSA_REDIRECT_HEADER).getValue();
        authRequest = new HttpGet(redirectHeader + "&prompt=none");
        String credentials = username + ":" + password;
        // Builds Basic credentials from the UTF-8 bytes of "username:password"; for example "u:p"
        // encodes to "dTpw".
        authRequest.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));

        response = client.execute(authRequest);
        statusCode = response.getStatusLine().getStatusCode();
        EntityUtils.consume(response.getEntity());
        statusCode = followRedirects(client, statusCode, getLocationFromHeader(response));
        // The JSA route ends here, mapping the final status after its redirects, and no form login
        // is posted.
        return mapStatus(statusCode);
      }
    }

    // authenticate
    HttpPost authSubmit = new HttpPost(baseUri + PATH_FORM_SUBMIT);
    // Both values are form-encoded, so a password such as "p&q" cannot split the body into extra
    // fields.
    StringEntity entity = new StringEntity("j_username=" + encodeFormValue(username) + "&j_password=" + encodeFormValue(password), StandardCharsets.UTF_8);
    authSubmit.setHeader(HttpHeaders.ACCEPT, "*/*");
    authSubmit.setHeader("X-Requested-With", "XMLHttpRequest");
    authSubmit.setEntity(entity);
    authSubmit.addHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");
    authSubmit.addHeader("OSLC-Core-Version", "2.0");
    if (jsaCsrfCookie != null) {
      authSubmit.addHeader("Cookie", jsaCsrfCookie);
    }
    response = client.execute(authSubmit);

    statusCode = response.getStatusLine().getStatusCode();
    String jazzAuthMessage = null;

    // If the header appears more than once, the last occurrence decides.
    Header jazzAuthMessageHeader = response.getLastHeader(HEADER_AUTH_KEY);
    if (jazzAuthMessageHeader != null) {
      jazzAuthMessage = jazzAuthMessageHeader.getValue();
    }
    // The auth-failed marker is checked before the status code, so even a 200 or 302 carrying it
    // counts as an authorization error.
    if ((jazzAuthMessage != null) && (jazzAuthMessage.equalsIgnoreCase(HEADER_AUTH_FAILED_VALUE))) {

      EntityUtils.consume(response.getEntity());

      return Status.PROCESSOR_AUTHORIZATION_ERROR;
    }

    // Only 200 or 302 pass; for example 401 or 303 return PROCESSOR_AUTHORIZATION_ERROR without
    // following any location.
    if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
      EntityUtils.consume(response.getEntity());
      return Status.PROCESSOR_AUTHORIZATION_ERROR;
    }
    location = getLocationFromHeader(response);
    EntityUtils.consume(response.getEntity());
    // A 302 after login is followed, and the final code decides success; for example a redirect to
    // a page answering 200 maps to OK.
    statusCode = followRedirects(client, statusCode, location);
    return mapStatus(statusCode);
  }



  /**
   * Posts the workflow XML to the workflow service with "project" and "version" query parameters
   * and assumes the client already holds the login session cookies.
   */
  private RestExportResponse performExport(

      CloseableHttpClient client,

      HttpContext context,

      CookieStore cookieStore,

      SystemConfiguration systemConfiguration,

      String payload,

      String version) throws Exception {

    List<NameValuePair> parameters = new ArrayList<>();

    parameters.add(new BasicNameValuePair("project", systemConfiguration.getProject()));

    parameters.add(new BasicNameValuePair("version", version));

    URI uri = this.createUriFromPath(systemConfiguration.getBaseUri(), PATH_WORKFLOW_SERVICE, parameters);

    LOGGER.debug("rtc uri: {}", uri);

    HttpPost request = new HttpPost(uri);

    request.setHeader(ACCEPT_XML_HEADER);

    request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));



    // Only the first JSESSIONID cookie is copied; without one the CSRF header is simply absent.
    for (Cookie cookie : cookieStore.getCookies()) {

      if (JSESSION_COOKIE.equals(cookie.getName())) {

        String value = cookie.getValue();

        LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);

        request.addHeader(HEADER_CSRF_PREVENT, value);

        break;

      }

    }

    // The finally block drains the entity before try-with-resources closes the response, so the
    // reader must finish reading it inside the try.
    try (CloseableHttpResponse response = client.execute(request, context)) {

      HttpEntity entity = response.getEntity();

      try {

        int statusCode = response.getStatusLine().getStatusCode();

        // 200 is parsed into a response, 404 means the service path is not deployed, and every
        // other code is reported together with its number.
        if (statusCode == SC_OK) {

          return readRestExportResponse(entity);

        } else if (statusCode == SC_NOT_FOUND) {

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
   * Posts to the info service with no body and no query parameters and relies on the session
   * cookies from the preceding login.
   */
  private RestInfoResponse performInfoRequest(CloseableHttpClient client, HttpContext context, CookieStore cookieStore, SystemConfiguration systemConfiguration) throws Exception {
    URI uri = this.createUriFromPath(systemConfiguration.getBaseUri(), PATH_INFO_SERVICE, new ArrayList<>());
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
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == SC_OK) {
          return readRestInfoResponse(entity);
        } else if (statusCode == SC_NOT_FOUND) {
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
   * Uses the query parameter name "projectAreaName", while the export and activator requests use
   * "project" for the same configured value.
   */
  private RestScriptPatchingResponse performPatching(CloseableHttpClient client, HttpContext context, CookieStore cookieStore, SystemConfiguration systemConfiguration, String payload) throws Exception {
    List<NameValuePair> parameters = new ArrayList<>();
    parameters.add(new BasicNameValuePair("projectAreaName", systemConfiguration.getProject()));
    URI uri = this.createUriFromPath(systemConfiguration.getBaseUri(), PATH_PATCH_SERVICE, parameters);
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
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == SC_OK) {
          return readRestScriptPatchingResponse(entity);
        } else if (statusCode == SC_NOT_FOUND) {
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
   * Posts the scripting XML with no query parameters; the CSRF header and status mapping match the
   * other service calls.
   */
  private RestScriptingResponse performScripting(CloseableHttpClient client, HttpContext context, CookieStore cookieStore, SystemConfiguration systemConfiguration, String payload) throws Exception {
    URI uri = this.createUriFromPath(systemConfiguration.getBaseUri(), PATH_SCRIPT_SERVICE, new ArrayList<>());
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
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == SC_OK) {
          return readRestScriptingResponse(entity);
        } else if (statusCode == SC_NOT_FOUND) {
          return new RestScriptingResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
        } else {
          return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
        }
      } finally {
        EntityUtils.consumeQuietly(entity);
      }
    }
  }

  /**
   * Always throws, so statistic requests cannot be served by this system.
   */
  @Override
  protected RestStatisticResponse statistic0(RestStatisticRequest statistic, SystemConfiguration systemConfiguration) {
    throw new UnsupportedOperationException();
  }

  /**
   * Logs in and then executes the activator; a failed login returns its status without calling the
   * activator service.
   */
  @Override
  protected RestActivationResponse executeActivator0(RestActivationRequest request, SystemConfiguration systemConfiguration) throws Exception {
    BasicHttpContext context = new BasicHttpContext();
    CookieStore cookieStore = new BasicCookieStore();

    try (CloseableHttpClient client = createHttpClient(cookieStore, systemConfiguration)) {
      RestActivationResponse response = new RestActivationResponse(performAuthentication(client, systemConfiguration));

      if (!response.isSuccess()) {
        LOGGER.warn("authentication failed with {}", response.getStatus());
        return response;
      }
      return performExecuteActivator(client, context, cookieStore, systemConfiguration, request);

    }
  }

  /**
   * Unlike the other service calls, this one converts the request to XML itself. It expects a
   * client whose cookie store already holds the login session, so calling it before
   * performAuthentication sends no CSRF header.
   */
  public RestActivationResponse performExecuteActivator(CloseableHttpClient client, HttpContext context, CookieStore cookieStore,
      SystemConfiguration systemConfiguration, RestActivationRequest request) throws IOException, JAXBException {

    List<NameValuePair> parameters = new ArrayList<>();
    parameters.add(new BasicNameValuePair("project", systemConfiguration.getProject()));

    String payload = RestActivationRequest.convertToXmlString(request, false);

    URI uri = this.createUriFromPath(systemConfiguration.getBaseUri(), PATH_EXECUTE_ACTIVATOR_SERVICE, parameters);
    LOGGER.debug("rtc uri: {}", uri);
    HttpPost post = new HttpPost(uri);
    post.setHeader(ACCEPT_XML_HEADER);
    post.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

    for (Cookie cookie : cookieStore.getCookies()) {
      if (JSESSION_COOKIE.equals(cookie.getName())) {
        String value = cookie.getValue();
        LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
        post.addHeader(HEADER_CSRF_PREVENT, value);
        break;
      }
    }

    try (CloseableHttpResponse response = client.execute(post, context)) {
      HttpEntity entity = response.getEntity();
      try {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == SC_OK) {
          LOGGER.debug("Executed activator successfully. Start reading response.");
          return readRestActivationResponse(entity);
        } else if (statusCode == SC_NOT_FOUND) {
          // The URI is joined into the message by string concatenation, so the string is built
          // even when debug logging is off.
          LOGGER.debug("Did not find a service at " + uri + " on rtc server");
          return new RestActivationResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
        } else {
          return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
        }
      } finally {
        EntityUtils.consumeQuietly(entity);
      }
    }
  }
}
