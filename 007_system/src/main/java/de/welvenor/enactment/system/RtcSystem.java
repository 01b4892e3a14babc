/*
 * Connects the enactment system to a remote server over HTTP, sending workflow exports, scripting
 * requests, script patches, activator executions and info queries as XML posts. Each operation
 * builds a fresh cookie store and client, logs in through performAuthentication, and returns only
 * the login status if that fails; otherwise a perform method posts to a service path and maps the
 * HTTP status to a typed response. Login first probes an identity path, then either takes a
 * bearer-style redirect flow chosen by handleJsaServer or submits a login form, following 302 and
 * 303 redirects by hand. The lastRedirectResponse field carries the last redirect response from
 * followRedirects to handleJsaServer, so these calls must run in that order. Session cookies
 * gathered during login stay in the client's store, and the JSESSIONID value is echoed as a CSRF
 * header on each service post when present.
 */
package de.welvenor.enactment.system;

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
import org.apache.http.StatusLine;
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

public class RtcSystem extends AbstractEnactmentSystem {

    /**
     * Response header read after the form post; if its last occurrence equals
     * HEADER_AUTH_FAILED_VALUE ignoring case, login ends with PROCESSOR_AUTHORIZATION_ERROR.
     */
    public static final String HEADER_AUTH_KEY = "X-com-ibm-team-repository-web-auth-msg";

    public static final String HEADER_AUTH_FAILED_VALUE = "authfailed";
    /**
     * Cookie name looked up in the store after login; its value becomes the HEADER_CSRF_PREVENT
     * header of each service post.
     */
    public static final String JSESSION_COOKIE = "JSESSIONID";

    /**
     * Appended to the base URI for the first probe in performAuthentication, while
     * PATH_FORM_SUBMIT is the target of the form login.
     */
    public static final String PATH_IDENTITY = "/authenticated/identity";
    public static final String PATH_FORM_SUBMIT = "/j_security_check";
    /**
     * Service names passed with the base URI and query parameters to createUriFromPath to build
     * each post's target.
     */
    public static final String PATH_INFO_SERVICE = "de.welvenor.rtc.facade.info.IInfoService";
    public static final String PATH_SCRIPT_SERVICE = "de.welvenor.rtc.facade.scripthandler.IScriptService";
    public static final String PATH_PATCH_SERVICE = "de.welvenor.rtc.facade.scriptreplacer.IScriptReplacerService";
    public static final String PATH_WORKFLOW_SERVICE = "de.welvenor.rtc.facade.stagesimport.IStagesService";
    public static final String PATH_EXECUTE_ACTIVATOR_SERVICE = "de.welvenor.rtc.facade.execution.IExecuteActivatorService";

    private static final Logger LOGGER = LoggerFactory.getLogger(RtcSystem.class);
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    /**
     * Header on the last redirect response whose presence, together with both challenges, enables
     * the bearer flow, and whose value is the URL requested next.
     */
    private static final String JAZZ_JSA_REDIRECT_HEADER = "X-JSA-AUTHORIZATION-REDIRECT";
    private static final String JAZZ_JSA_LOGIN_HEADER = "X-JSA-LOGIN-REQUIRED";
    private static final String HEADER_CSRF_PREVENT = "X-Jazz-CSRF-Prevent";

    private final String jsaCsrfCookie = null;

    /**
     * Last response seen while following redirects, or null when none was followed since
     * performAuthentication cleared it; handleJsaServer reads its challenge headers and
     * performAuthentication reads its redirect header.
     */
    private HttpResponse lastRedirectResponse;

    /**
     * Configuration is not supported for this system; any call throws
     * UnsupportedOperationException.
     */
    @Override
    protected RestConfigurationResponse configuration0(RestConfigurationRequest request, SystemConfiguration configuration) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a client whose cookies land in the given store, so the perform methods can later find
     * JSESSIONID there. Automatic redirects are off so followRedirects sees every redirect
     * response and can keep the last one for handleJsaServer.
     */
    private CloseableHttpClient createHttpClient(CookieStore cookieStore, SystemConfiguration configuration) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultCookieStore(cookieStore);
        builder.disableRedirectHandling();
        // Boolean.parseBoolean returns true only for "true" in any case, so a missing or
        // misspelled use-system value leaves system properties unused.
        if (Boolean.parseBoolean(configuration.getProperty("use-system", "false"))) {
            builder.useSystemProperties();
        }
        // When the configuration accepts SSL, initTrustAllSslContext adjusts the builder before it
        // is built.
        if (configuration.isAcceptSsl()) {
            initTrustAllSslContext(builder);
        }
        return builder.build();
    }

    /**
     * Logs in, then posts the script request as XML. Client, cookies and context exist only for
     * this call, and the client is closed on return or exception.
     */
    @Override
    protected RestScriptingResponse execute0(RestScriptingRequest scripting, SystemConfiguration configuration) throws Exception {
        final HttpContext context = new BasicHttpContext();
        final CookieStore cookieStore = new BasicCookieStore();
        try (final CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
            // The login status becomes the response status, so a failed login returns before any
            // script post is made.
            RestScriptingResponse response = new RestScriptingResponse(performAuthentication(client, configuration));
            if (!response.isSuccess()) {
                LOGGER.warn("authentication failed with {}", response.getStatus());
                return response;
            }

            LOGGER.debug("transforming scripting request to xml");
            String body = RestScriptingRequest.convertToXmlString(scripting, false);
            return performScripting(client, context, cookieStore, configuration, body);
        }
    }

    @Override
    protected RestExportResponse export0(ExportData exportData, SystemConfiguration configuration) throws Exception {
        // The workflow is converted before any connection is opened, so a conversion error costs
        // no request.
        final Workflow workflow = convertToWorkflow(exportData);

        final HttpContext context = new BasicHttpContext();
        final CookieStore cookieStore = new BasicCookieStore();
        try (final CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
            RestExportResponse response = new RestExportResponse(performAuthentication(client, configuration));
            if (!response.isSuccess()) {
                LOGGER.warn("authentication failed with {}", response.getStatus());
                return response;
            }

            LOGGER.debug("transforming workflow to xml");
            String body = Workflow.convertToXmlString(workflow, false);
            // The workflow version travels as the version query parameter of the export post.
            return performExport(client, context, cookieStore, configuration, body, Integer.toString(workflow.getVersion()));
        }
    }

    /**
     * Follows 302 and 303 responses with GET requests until another status arrives or a redirect
     * lacks a Location header, storing each response in lastRedirectResponse. Example: a 302 to a
     * page that answers 401 returns 401, and that 401 response stays in the field. A 302 without a
     * location returns 302 unchanged, and any other code passes through with no request at all.
     */
    private int followRedirects(final CloseableHttpClient client, int statusCode, @CheckForNull String location) throws IOException {
        while ((HttpStatus.SC_MOVED_TEMPORARILY == statusCode || HttpStatus.SC_SEE_OTHER == statusCode)
                && location != null) {
            final HttpGet redirectRequest = new HttpGet(location);
            lastRedirectResponse = client.execute(redirectRequest);
            statusCode = lastRedirectResponse.getStatusLine().getStatusCode();
            location = getLocationFromHeader(lastRedirectResponse);
            // Consuming the body frees the connection for the next request in the loop; the
            // headers stay readable afterwards.
            EntityUtils.consume(lastRedirectResponse.getEntity());
        }
        return statusCode;
    }

    /**
     * Returns the first Location header value, or null when the response has none.
     */
    @CheckForNull
    private String getLocationFromHeader(HttpResponse resp) {
        String retval = null;
        final Header location = resp.getFirstHeader(HttpHeaders.LOCATION);
        if (location != null) {
            retval = location.getValue();
        }
        return retval;
    }

    @Override
    public String getType() {
        return "rtc";
    }

    /**
     * Registers five event builders by key; transition_wf_v2 and all_at_once each get their own
     * TransitionEventBuilderV2 instance, so both keys map to the same builder class.
     */
    @Override
    public EventBuilderCollection getEventBuilderCollection() {
        EventBuilderCollection eventBuilderCollection = new EventBuilderCollection(getType());
        eventBuilderCollection.addEventBuilder("transition_wf_v1", new TransitionEventBuilderV1());
        eventBuilderCollection.addEventBuilder("save_wf_v1", new SaveEventBuilderV1());
        eventBuilderCollection.addEventBuilder("transition_wf_v2", new TransitionEventBuilderV2());
        eventBuilderCollection.addEventBuilder("step_by_step", new StepByStepEventBuilder());
        eventBuilderCollection.addEventBuilder("all_at_once", new TransitionEventBuilderV2());
        return eventBuilderCollection;
    }

    /**
     * Pairs the step_by_step and all_at_once keys, which getEventBuilderCollection also uses, with
     * script builders read from resources; a failed read surfaces as IOException.
     */
    @Override
    public ElementBuilderCollection getElementBuilderCollection() throws IOException {
        ElementBuilderCollection elementBuilderCollection = new ElementBuilderCollection(getType());

        String script = readScript("javascript/rtc/stepByStep.js");
        elementBuilderCollection.addElementBuilder("step_by_step", new ScriptElementBuilder(script));

        script = readScript("javascript/rtc/allAtOnce.js");
        elementBuilderCollection.addElementBuilder("all_at_once", new ScriptElementBuilder(script));

        return elementBuilderCollection;
    }

    /**
     * Decides whether the last redirect asks for the bearer flow: it needs at least two
     * WWW-Authenticate headers, one mentioning Basic and another Bearer, plus
     * JAZZ_JSA_REDIRECT_HEADER. A header mentioning both words counts only as Basic because of the
     * else-if. Returns false when no redirect was followed during this login.
     */
    private Boolean handleJsaServer() {
        if (null == lastRedirectResponse) {
            return false;
        }
        Header[] wwwAuth = lastRedirectResponse.getHeaders(WWW_AUTHENTICATE_HEADER);
        if (2 > wwwAuth.length) {
            // a single challenge header is not a JSA server; treated as failed login
            return false;
        }

        boolean basicChallenge = false;
        boolean bearerChallenge = false;

        for (Header theHeader : wwwAuth) {
            if (theHeader.getValue().contains("Basic")) {
                basicChallenge = true;
            } else if (theHeader.getValue().contains("Bearer")) {
                bearerChallenge = true;
            }
        }
        if (basicChallenge && bearerChallenge) {
            Header locationHeader = lastRedirectResponse.getFirstHeader(JAZZ_JSA_REDIRECT_HEADER);
            // Both challenges without the redirect header still give false, which sends login on
            // to the form post.
            return null != locationHeader;
        }
        return false;
    }

    /**
     * Logs in, then asks the info service for server details; only the login status is returned if
     * login fails.
     */
    @Override
    protected RestInfoResponse info0(SystemConfiguration configuration) throws Exception {
        final HttpContext context = new BasicHttpContext();
        final CookieStore cookieStore = new BasicCookieStore();
        try (final CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
            final Status status = performAuthentication(client, configuration);
            RestInfoResponse response = new RestInfoResponse(status);
            if (!response.isSuccess()) {
                LOGGER.warn("authentication failed with {}", response.getStatus());
                return response;
            }
            return performInfoRequest(client, context, cookieStore, configuration);
        }
    }

    /**
     * Example: 204 maps to OK, while 401, or a 302 left by followRedirects for lack of a location,
     * maps to PROCESSOR_UNEXPECTED.
     */
    private Status mapStatus(int statusCode) {
        if ((statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES)
                || statusCode == HttpStatus.SC_BAD_GATEWAY) {
            // 502 is also accepted as a sign that the server is reachable
            return Status.OK;
        }
        return Status.PROCESSOR_UNEXPECTED;
    }

    /**
     * Same login-then-post sequence as execute0, sending the patch request as XML to the patch
     * service.
     */
    @Override
    protected RestScriptPatchingResponse patchScript0(final RestScriptPatchingRequest patching, final SystemConfiguration configuration) throws Exception {
        final HttpContext context = new BasicHttpContext();
        final CookieStore cookieStore = new BasicCookieStore();
        try (final CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
            RestScriptPatchingResponse response = new RestScriptPatchingResponse(performAuthentication(client, configuration));
            if (!response.isSuccess()) {
                LOGGER.warn("authentication failed with {}", response.getStatus());
                return response;
            }
            LOGGER.debug("transforming patching request to xml");
            String body = RestScriptPatchingRequest.convertToXmlString(patching, false);
            return performPatching(client, context, cookieStore, configuration, body);
        }
    }

    /**
     * Form-encodes a credential as UTF-8, so "a b&c" becomes "a+b%26c" and cannot break the field
     * separators; a null value is sent as the four letters null.
     */
    private static String encodeFormValue(final String value) throws IOException {
        return value == null ? "null" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Logs in on the given client, leaving session cookies in its store for the post that follows.
     * Returns OK, PROCESSOR_AUTHORIZATION_ERROR or PROCESSOR_UNEXPECTED, while network errors
     * propagate as exceptions.
     */
    private Status performAuthentication(final CloseableHttpClient client, final SystemConfiguration configuration) throws Exception {
        final URI baseUri = configuration.getBaseUri();
        final String username = configuration.getUsername();
        final String password = configuration.getPassword();
        // the JSA check reads only redirects of this login
        lastRedirectResponse = null;

        // step 1 try direct request at target
        HttpGet directRequest = new HttpGet(baseUri + PATH_IDENTITY);
        // The probe response itself is not stored in lastRedirectResponse; only responses reached
        // through followRedirects are.
        HttpResponse response = client.execute(directRequest);
        int statusCode = response.getStatusLine().getStatusCode();
        String location = getLocationFromHeader(response);
        EntityUtils.consume(response.getEntity());
        statusCode = followRedirects(client, statusCode, location);

        // The bearer flow runs only when the redirect chain ends in 401 and handleJsaServer
        // accepts the last redirect; a 401 from the probe itself leaves the field null and falls
        // through to the form login.
        if (HttpStatus.SC_UNAUTHORIZED == statusCode && handleJsaServer()) {
            // handleJsaServer returned true only when this header exists, so getFirstHeader does
            // not yield null here.
            String redirectUrl = lastRedirectResponse.getFirstHeader(JAZZ_JSA_REDIRECT_HEADER).getValue();

            // The prompt parameter is appended as plain text to the redirect URL, and the
            // credentials go in a Basic header built from username:password encoded as UTF-8
            // bytes.
            directRequest = new HttpGet(redirectUrl + "&prompt=none");
            String auth = username + ":" + password;
            directRequest.setHeader(HttpHeaders.AUTHORIZATION, "Basic " +
                    Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            response = client.execute(directRequest);
            statusCode = response.getStatusLine().getStatusCode();

            // consume the response, get location for redirects
            EntityUtils.consume(response.getEntity());

            // The Location header can still be read after the body was consumed.
            location = getLocationFromHeader(response);
            statusCode = followRedirects(client, statusCode, location);

            // The bearer flow's result is final; the form login is not tried even when it fails.
            return mapStatus(statusCode);
        }

        // step 2 try form login
        final HttpPost formSubmit = new HttpPost(baseUri + PATH_FORM_SUBMIT);
        final StringEntity postParams = new StringEntity("j_username=" + encodeFormValue(username)
                + "&j_password=" + encodeFormValue(password), StandardCharsets.UTF_8);
        formSubmit.setHeader("Accept", "*/*");
        formSubmit.setHeader("X-Requested-With", "XMLHttpRequest");
        formSubmit.setEntity(postParams);
        formSubmit.addHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");
        formSubmit.addHeader("OSLC-Core-Version", "2.0");
        if (jsaCsrfCookie != null) {
            formSubmit.addHeader("Cookie", jsaCsrfCookie);
        }

        response = client.execute(formSubmit);
        statusCode = response.getStatusLine().getStatusCode();
        String jazzAuthMessage = null;
        // getLastHeader picks the last one when the header is repeated.
        Header jazzAuthMessageHeader = response.getLastHeader(HEADER_AUTH_KEY);
        if (null != jazzAuthMessageHeader) {
            jazzAuthMessage = jazzAuthMessageHeader.getValue();
        }
        if (null != jazzAuthMessage && jazzAuthMessage.equalsIgnoreCase(HEADER_AUTH_FAILED_VALUE)) {
            // the server reports rejected credentials through the HEADER_AUTH_KEY header
            EntityUtils.consume(response.getEntity());
            return Status.PROCESSOR_AUTHORIZATION_ERROR;
        }

        // Only 200 or 302 continue; for example 401 or 500 here yields
        // PROCESSOR_AUTHORIZATION_ERROR without reading any location.
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
            EntityUtils.consume(response.getEntity());
            return Status.PROCESSOR_AUTHORIZATION_ERROR;
        }

        location = getLocationFromHeader(response);
        EntityUtils.consume(response.getEntity());
        // A 302 from the form post is followed through followRedirects, while a 200 passes
        // straight through and maps to OK.
        statusCode = followRedirects(client, statusCode, location);

        return mapStatus(statusCode);
    }

    /**
     * Posts the workflow XML to the workflow service with project and version query parameters.
     * Must run after performAuthentication on the same client and cookie store, since both the
     * session and the CSRF header come from login.
     */
    private RestExportResponse performExport(
            final CloseableHttpClient client,
            final HttpContext context,
            final CookieStore cookieStore,
            final SystemConfiguration configuration,
            final String body,
            final String version) throws Exception {
        final List<NameValuePair> params = new ArrayList<>();
        final String project = configuration.getProject();
        params.add(new BasicNameValuePair("project", project));
        params.add(new BasicNameValuePair("version", version));
        final URI rtcUri = createUriFromPath(configuration.getBaseUri(), PATH_WORKFLOW_SERVICE, params);
        LOGGER.debug("rtc uri: {}", rtcUri);
        final HttpPost request = new HttpPost(rtcUri);
        request.setHeader(ACCEPT_XML_HEADER);
        request.setEntity(new StringEntity(body, APPLICATION_XML_UTF8));
        // Copies the JSESSIONID value into the CSRF header; only the first matching cookie is
        // used, and with none the header is left out.
        for (final Cookie cookie : cookieStore.getCookies()) {
            if (JSESSION_COOKIE.equals(cookie.getName())) {
                final String xJazzCsrfPrevent = cookie.getValue();
                LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
                request.addHeader(HEADER_CSRF_PREVENT, xJazzCsrfPrevent);
                break;
            }
        }
        // 200 reads the body into a response, 404 becomes PROCESSOR_SERVICE_NOT_FOUND, and any
        // other code PROCESSOR_UNEXPECTED with the code in the message.
        try (final CloseableHttpResponse response = client.execute(request, context)) {
            final HttpEntity entity = response.getEntity();
            try {
                StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    return readRestExportResponse(entity);
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    return new RestExportResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                } else {
                    return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                }
            } finally {
                // Runs after reading as well; consumeQuietly ignores I/O errors so closing the
                // response is not disturbed.
                EntityUtils.consumeQuietly(entity);
            }
        }
    }

    /**
     * Posts with no body and no query parameters to the info service, using the same CSRF and
     * status handling as performExport.
     */
    private RestInfoResponse performInfoRequest(
            final CloseableHttpClient client,
            final HttpContext context,
            final CookieStore cookieStore,
            final SystemConfiguration configuration) throws Exception {
        final List<NameValuePair> params = new ArrayList<>();
        final URI rtcUri = createUriFromPath(configuration.getBaseUri(), PATH_INFO_SERVICE, params);
        LOGGER.debug("rtc uri: {}", rtcUri);
        final HttpPost request = new HttpPost(rtcUri);
        request.setHeader(ACCEPT_XML_HEADER);
        for (final Cookie cookie : cookieStore.getCookies()) {
            if (JSESSION_COOKIE.equals(cookie.getName())) {
                final String xJazzCsrfPrevent = cookie.getValue();
                LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
                request.addHeader(HEADER_CSRF_PREVENT, xJazzCsrfPrevent);
                break;
            }
        }
        try (final CloseableHttpResponse response = client.execute(request, context)) {
            final HttpEntity entity = response.getEntity();

            try {
                StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    return readRestInfoResponse(entity);
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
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
     * Posts the patch XML with the project sent as projectAreaName rather than project, unlike
     * export and activator posts.
     */
    private RestScriptPatchingResponse performPatching(final CloseableHttpClient client, final HttpContext context, final CookieStore cookieStore, final SystemConfiguration configuration, final String body) throws Exception {
        final List<NameValuePair> params = new ArrayList<>();
        final String project = configuration.getProject();
        params.add(new BasicNameValuePair("projectAreaName", project));
        final URI rtcUri = createUriFromPath(configuration.getBaseUri(), PATH_PATCH_SERVICE, params);
        LOGGER.debug("patching service rtc uri: {}", rtcUri);
        final HttpPost request = new HttpPost(rtcUri);
        request.setHeader(ACCEPT_XML_HEADER);
        request.setEntity(new StringEntity(body, APPLICATION_XML_UTF8));
        for (final Cookie cookie : cookieStore.getCookies()) {
            if (JSESSION_COOKIE.equals(cookie.getName())) {
                final String xJazzCsrfPrevent = cookie.getValue();
                LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
                request.addHeader(HEADER_CSRF_PREVENT, xJazzCsrfPrevent);
                break;
            }
        }
        try (final CloseableHttpResponse response = client.execute(request, context)) {
            final HttpEntity entity = response.getEntity();
            try {
                StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    return readRestScriptPatchingResponse(entity);
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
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
     * Posts the script XML to the script service with an empty parameter list; the status mapping
     * matches the other perform methods.
     */
    private RestScriptingResponse performScripting(
            final CloseableHttpClient client,
            final HttpContext context,
            final CookieStore cookieStore,
            final SystemConfiguration configuration,
            final String body) throws Exception {
        final URI rtcUri = createUriFromPath(configuration.getBaseUri(), PATH_SCRIPT_SERVICE, new ArrayList<>());
        LOGGER.debug("rtc uri: {}", rtcUri);
        final HttpPost request = new HttpPost(rtcUri);
        request.setHeader(ACCEPT_XML_HEADER);
        request.setEntity(new StringEntity(body, APPLICATION_XML_UTF8));
        for (final Cookie cookie : cookieStore.getCookies()) {
            if (JSESSION_COOKIE.equals(cookie.getName())) {
                final String xJazzCsrfPrevent = cookie.getValue();
                LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
                request.addHeader(HEADER_CSRF_PREVENT, xJazzCsrfPrevent);
                break;
            }
        }
        try (final CloseableHttpResponse response = client.execute(request, context)) {
            final HttpEntity entity = response.getEntity();

            try {
                StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    return readRestScriptingResponse(entity);
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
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
     * Statistics are not supported for this system; any call throws UnsupportedOperationException.
     */
    @Override
    protected RestStatisticResponse statistic0(RestStatisticRequest statistic, SystemConfiguration configuration) {
        throw new UnsupportedOperationException();
    }

    /**
     * Logs in, then runs performExecuteActivator on the same client and cookie store; a failed
     * login returns its status with no activator post.
     */
    @Override
    protected RestActivationResponse executeActivator0(RestActivationRequest request, SystemConfiguration configuration) throws Exception {
        final HttpContext context = new BasicHttpContext();
        final CookieStore cookieStore = new BasicCookieStore();
        try (final CloseableHttpClient client = createHttpClient(cookieStore, configuration)) {
            RestActivationResponse response = new RestActivationResponse(performAuthentication(client, configuration));
            if (!response.isSuccess()) {
                LOGGER.warn("authentication failed with {}", response.getStatus());
                return response;
            }
            return performExecuteActivator(client, context, cookieStore, configuration, request);
        }
    }

    /**
     * Public, but expects a client already logged in through performAuthentication with the given
     * cookie store. Converts the request to XML itself, so a JAXBException can occur before any
     * network call.
     */
    public RestActivationResponse performExecuteActivator(final CloseableHttpClient client, final HttpContext context, final CookieStore cookieStore,
                                                          final SystemConfiguration configuration, final RestActivationRequest request) throws IOException, JAXBException {

        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("project", configuration.getProject()));

        final String body = RestActivationRequest.convertToXmlString(request, false);

        final URI rtcUri = createUriFromPath(configuration.getBaseUri(), PATH_EXECUTE_ACTIVATOR_SERVICE, params);
        LOGGER.debug("rtc uri: {}", rtcUri);
        final HttpPost post = new HttpPost(rtcUri);

        post.setHeader(ACCEPT_XML_HEADER);
        post.setEntity(new StringEntity(body, APPLICATION_XML_UTF8));
        for (final Cookie cookie : cookieStore.getCookies()) {
            if (JSESSION_COOKIE.equals(cookie.getName())) {
                final String xJazzCsrfPrevent = cookie.getValue();
                LOGGER.debug("setting {} header", HEADER_CSRF_PREVENT);
                post.addHeader(HEADER_CSRF_PREVENT, xJazzCsrfPrevent);
                break;
            }
        }

        try (final CloseableHttpResponse response = client.execute(post, context)) {
            final HttpEntity entity = response.getEntity();

            try {
                StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    LOGGER.debug("Executed activator successfully. Start reading response.");
                    return readRestActivationResponse(entity);
                } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    // The full target URI is logged to show where the missing service was
                    // expected.
                    LOGGER.debug("Did not find a service at " + rtcUri + " on rtc server");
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
