/*
 * Connects the enactment framework to a remote server over HTTP, registers the event and element
 * builders for this system type, and sends XML requests to fixed REST paths below a configured
 * base URI. Each operation method follows the same path: it builds a fresh credentials context and
 * a fresh client from the SystemConfiguration, serialises its request object to XML, and POSTs it
 * (info uses GET). It then maps the HTTP status to a typed response. No state is shared between
 * calls, because every call creates and closes its own client, cookie store and auth cache.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraSystem extends AbstractEnactmentSystem {

    public static final String JSON_AUTHENTICATION_USERNAME = "username";
    public static final String JSON_AUTHENTICATION_PASSWORD = "password";

    private static final Logger LOGGER = LoggerFactory.getLogger(JiraSystem.class);

    /**
     * REST paths relative to the configured base URI and joined by createUriFromPath; the script
     * patch, workflow export and execute activator paths additionally get "/" plus the configured
     * project appended by the helper methods below.
     */
    public static final String PATH_CONFIGURATION = "rest/welvenor/1.0/configuration";
    public static final String PATH_INFO = "rest/welvenor/1.0/info";
    public static final String PATH_SCRIPT_EXECUTION = "rest/welvenor/1.0/script";
    public static final String PATH_SCRIPT_PATCH = "rest/welvenor/1.0/script/patch";
    public static final String PATH_STATISTIC = "rest/welvenor/1.0/statistic";
    public static final String PATH_WORKFLOW_EXPORT = "rest/welvenor/1.0/workflow";
    public static final String PATH_EXECUTE_ACTIVATOR = "rest/welvenor/1.0/execute-activator";

    /**
     * The returned value names both builder collections created below, so changing it changes the
     * key under which they are registered.
     */
    @Override
    public String getType() {
        return "jira";
    }

    /**
     * Builds a new collection on every call; "transition_wf_v2" and "all_at_once" each get their
     * own TransitionEventBuilderV2 instance, so both keys produce events the same way.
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
     * Each script builder receives one text made by concatenating the shared library script in
     * front of the mode-specific script, so the library's definitions come first. The library file
     * is read once per script, and any IOException from readScript aborts the whole collection.
     */
    @Override
    public ElementBuilderCollection getElementBuilderCollection() throws IOException {
        ElementBuilderCollection elementBuilderCollection = new ElementBuilderCollection(getType());
        String stepByStepScript = readScript("javascript/jira/library.js") + readScript("javascript/jira/stepByStep.js");
        elementBuilderCollection.addElementBuilder("step_by_step", new ScriptElementBuilder(stepByStepScript));
        String allAtOnceScript = readScript("javascript/jira/library.js") + readScript("javascript/jira/allAtOnce.js");
        elementBuilderCollection.addElementBuilder("all_at_once", new ScriptElementBuilder(allAtOnceScript));
        return elementBuilderCollection;
    }

    /**
     * Returns a context that sends Basic credentials with the first request to the base host,
     * instead of waiting for a 401 challenge. The caller passes it to client.execute together with
     * a client from createHttpClient.
     */
    public static HttpClientContext authorizedContext(SystemConfiguration configuration) {
        URI base = configuration.getBaseUri();

        // The host, port and scheme are taken from the base URI; URI.getPort() yields -1 when the
        // URI has no explicit port, which HttpHost treats as the scheme's default port.
        HttpHost targetHost = new HttpHost(base.getHost(), base.getPort(), base.getScheme());
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        String username = configuration.getUsername();
        String password = configuration.getPassword();
        // AuthScope.ANY offers the same username and password to any host and realm that
        // challenges this context.
        credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        // Registering a BasicScheme for the target host in the auth cache is what makes the client
        // authenticate preemptively for that host.
        authCache.put(targetHost, basicAuth);

        // A new context is created for each call, so cached auth state never carries over between
        // operations.
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credsProvider);
        context.setAuthCache(authCache);
        return context;
    }

    /**
     * The cookie store is new for each client, so cookies set by the server last only for the
     * requests of one operation, including any redirects it follows.
     */
    public static CloseableHttpClient createHttpClient(SystemConfiguration configuration) {
        final HttpClientBuilder builder = HttpClientBuilder.create();
        builder.setDefaultCookieStore(new BasicCookieStore());
        // LaxRedirectStrategy also follows redirects for POST requests, which the default strategy
        // would not, so the XML POSTs below still reach a redirected endpoint.
        builder.setRedirectStrategy(new LaxRedirectStrategy());
        // Only when the configuration sets acceptSsl is the builder passed to
        // initTrustAllSslContext before build(); otherwise the builder's default SSL setup
        // applies.
        if (configuration.isAcceptSsl()) {
            initTrustAllSslContext(builder);
        }
        return builder.build();
    }

    @Override
    protected RestConfigurationResponse configuration0(RestConfigurationRequest configurationRequest, SystemConfiguration configuration) throws Exception {
        URI base = configuration.getBaseUri();

        // The context is built before the client, and both are used for exactly one request;
        // try-with-resources closes the client even when an exception is thrown.
        HttpContext context = authorizedContext(configuration);
        try (CloseableHttpClient client = createHttpClient(configuration)) {
            URI uri = createUriFromPath(base, PATH_CONFIGURATION);
            LOGGER.debug("configuration uri: {}", uri);
            HttpPost request = new HttpPost(uri);
            // Asks the server for XML, because the 200 branch parses the body as an XML response.
            request.setHeader(ACCEPT_XML_HEADER);

            String payload = RestConfigurationRequest.convertToXmlString(configurationRequest, false);
            // The payload is sent with the content type held by APPLICATION_XML_UTF8, so the
            // string is encoded as UTF-8 on the wire.
            request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

            // Resources close innermost first: the finally block drains the entity, then the
            // response closes, then the client closes.
            try (CloseableHttpResponse rawResponse = client.execute(request, context)) {
                final HttpEntity entity = rawResponse.getEntity();
                try {
                    final StatusLine statusLine = rawResponse.getStatusLine();
                    LOGGER.debug("scripting status: {}", statusLine);
                    int statusCode = statusLine.getStatusCode();
                    // Status mapping shared by every operation here: 200 parses the body; 404
                    // gives PROCESSOR_SERVICE_NOT_FOUND; 401 or 403 gives
                    // PROCESSOR_AUTHORIZATION_ERROR; anything else, including other 2xx codes such
                    // as 204, falls to PROCESSOR_UNEXPECTED.
                    if (statusCode == 200) {
                        return readRestConfigurationResponse(entity);
                    } else if (statusCode == 404) {
                        return new RestConfigurationResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                    } else if (statusCode == 401 || statusCode == 403) {
                        return new RestConfigurationResponse(Status.PROCESSOR_AUTHORIZATION_ERROR);
                    } else {
                        // For example, a server answering 500 produces PROCESSOR_UNEXPECTED with
                        // the message "unexpected status code 500".
                        return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                    }
                } finally {
                    // Runs after the return value is computed, so the body is fully read and the
                    // connection released even when it was never parsed; consumeQuietly accepts a
                    // null entity and swallows I/O errors.
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }

    /**
     * Example: with project "ABC" the path handed to createUriFromPath is
     * "rest/welvenor/1.0/script/patch/ABC".
     */
    private URI createUriForScriptPatching(URI base, String project) {
        return createUriFromPath(base, PATH_SCRIPT_PATCH + "/" + project);
    }

    /**
     * The statistic path takes no project segment; the project travels, if at all, inside the
     * request body.
     */
    private URI createUriForStatistic(URI base) {
        return createUriFromPath(base, PATH_STATISTIC);
    }

    /**
     * Example: with project "ABC" the path becomes "rest/welvenor/1.0/workflow/ABC".
     */
    private URI createUriForWorkflowExport(URI base, String project) {
        return createUriFromPath(base, PATH_WORKFLOW_EXPORT + "/" + project);
    }

    /**
     * Example: with project "ABC" the path becomes "rest/welvenor/1.0/execute-activator/ABC".
     */
    private URI createUriForExecuteActivator(URI base, String project) {
        return createUriFromPath(base, PATH_EXECUTE_ACTIVATOR + "/" + project);
    }

    @Override
    protected RestScriptingResponse execute0(RestScriptingRequest scripting, SystemConfiguration configuration) throws Exception {
        URI base = configuration.getBaseUri();

        HttpContext context = authorizedContext(configuration);
        try (CloseableHttpClient client = createHttpClient(configuration)) {
            URI uri = createUriFromPath(base, PATH_SCRIPT_EXECUTION);
            LOGGER.debug("scripting uri: {}", uri);
            HttpPost request = new HttpPost(uri);
            request.setHeader(ACCEPT_XML_HEADER);

            String payload = RestScriptingRequest.convertToXmlString(scripting, false);
            request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

            try (CloseableHttpResponse rawResponse = client.execute(request, context)) {
                final HttpEntity entity = rawResponse.getEntity();
                try {
                    final StatusLine statusLine = rawResponse.getStatusLine();
                    LOGGER.debug("scripting status: {}", statusLine);
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode == 200) {
                        return readRestScriptingResponse(entity);
                    } else if (statusCode == 404) {
                        return new RestScriptingResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                    } else if (statusCode == 401 || statusCode == 403) {
                        return new RestScriptingResponse(Status.PROCESSOR_AUTHORIZATION_ERROR);
                    } else {
                        return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                    }
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }

    @Override
    protected RestExportResponse export0(ExportData exportData, SystemConfiguration configuration) throws Exception {
        Workflow workflow = convertToWorkflow(exportData);

        URI base = configuration.getBaseUri();

        HttpContext context = authorizedContext(configuration);
        try (CloseableHttpClient client = createHttpClient(configuration)) {
            // The project taken from the configuration becomes the last path segment of the export
            // URI, so the target project is set by configuration rather than by the exported data.
            String project = configuration.getProject();
            URI uri = createUriForWorkflowExport(base, project);
            LOGGER.debug("export uri: {}", uri);
            HttpPost request = new HttpPost(uri);
            request.setHeader(ACCEPT_XML_HEADER);

            String payload = Workflow.convertToXmlString(workflow, false);
            request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

            try (CloseableHttpResponse rawResponse = client.execute(request, context)) {
                final HttpEntity entity = rawResponse.getEntity();
                try {
                    final StatusLine statusLine = rawResponse.getStatusLine();
                    LOGGER.debug("export status: {}", statusLine);
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode == 200) {
                        return readRestExportResponse(entity);
                    } else if (statusCode == 404) {
                        return new RestExportResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                    } else if (statusCode == 401 || statusCode == 403) {
                        return new RestExportResponse(Status.PROCESSOR_AUTHORIZATION_ERROR);
                    } else {
                        return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                    }
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }

    @Override
    public RestInfoResponse info0(SystemConfiguration configuration) throws Exception {
        URI base = configuration.getBaseUri();

        HttpContext context = authorizedContext(configuration);
        try (CloseableHttpClient client = createHttpClient(configuration)) {
            URI uri = createUriFromPath(base, PATH_INFO);
            LOGGER.debug("scripting uri: {}", uri);
            HttpGet request = new HttpGet(uri);
            request.setHeader(ACCEPT_XML_HEADER);

            try (CloseableHttpResponse rawResponse = client.execute(request, context)) {
                final HttpEntity entity = rawResponse.getEntity();
                try {
                    final StatusLine statusLine = rawResponse.getStatusLine();
                    LOGGER.debug("scripting status: {}", statusLine);
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode == 200) {
                        return readRestInfoResponse(entity);
                    } else if (statusCode == 404) {
                        return new RestInfoResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                    } else if (statusCode == 401 || statusCode == 403) {
                        return new RestInfoResponse(Status.PROCESSOR_AUTHORIZATION_ERROR);
                    } else {
                        return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                    }
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }

    @Override
    protected RestScriptPatchingResponse patchScript0(RestScriptPatchingRequest patching, SystemConfiguration configuration) throws Exception {
        URI base = configuration.getBaseUri();

        HttpContext context = authorizedContext(configuration);
        try (CloseableHttpClient client = createHttpClient(configuration)) {
            String project = configuration.getProject();
            // Unlike plain script execution, patching addresses a project, so the configured
            // project is appended to the path here.
            URI uri = createUriForScriptPatching(base, project);
            LOGGER.debug("export uri: {}", uri);
            HttpPost request = new HttpPost(uri);
            request.setHeader(ACCEPT_XML_HEADER);

            String payload = RestScriptPatchingRequest.convertToXmlString(patching, false);
            request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

            try (CloseableHttpResponse rawResponse = client.execute(request, context)) {
                final HttpEntity entity = rawResponse.getEntity();
                try {
                    final StatusLine statusLine = rawResponse.getStatusLine();
                    LOGGER.debug("export status: {}", statusLine);
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode == 200) {
                        return readRestScriptPatchingResponse(entity);
                    } else if (statusCode == 404) {
                        return new RestScriptPatchingResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                    } else if (statusCode == 401 || statusCode == 403) {
                        return new RestScriptPatchingResponse(Status.PROCESSOR_AUTHORIZATION_ERROR);
                    } else {
                        return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                    }
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }

    @Override
    protected RestStatisticResponse statistic0(RestStatisticRequest statistic, SystemConfiguration configuration) throws Exception {
        URI base = configuration.getBaseUri();

        HttpContext context = authorizedContext(configuration);
        try (CloseableHttpClient client = createHttpClient(configuration)) {
            // Built through createUriForStatistic rather than createUriFromPath directly, so the
            // URI comes out the same as with the other helpers.
            URI uri = createUriForStatistic(base);
            LOGGER.debug("statistic uri: {}", uri);
            HttpPost request = new HttpPost(uri);
            request.setHeader(ACCEPT_XML_HEADER);

            String payload = RestStatisticRequest.convertToXmlString(statistic, false);
            request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

            try (CloseableHttpResponse rawResponse = client.execute(request, context)) {
                final HttpEntity entity = rawResponse.getEntity();
                try {
                    final StatusLine statusLine = rawResponse.getStatusLine();
                    LOGGER.debug("export status: {}", statusLine);
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode == 200) {
                        return readRestStatisticResponse(entity);
                    } else if (statusCode == 404) {
                        return new RestStatisticResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                    } else if (statusCode == 401 || statusCode == 403) {
                        return new RestStatisticResponse(Status.PROCESSOR_AUTHORIZATION_ERROR);
                    } else {
                        return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                    }
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }

    @Override
    protected RestActivationResponse executeActivator0(RestActivationRequest activation, SystemConfiguration configuration) throws Exception {
        LOGGER.debug("executeActivator0 {}", configuration.getProject());
        URI base = configuration.getBaseUri();

        HttpContext context = authorizedContext(configuration);
        try (CloseableHttpClient client = createHttpClient(configuration)) {
            String project = configuration.getProject();
            // The project is read from the configuration twice, once for the log line above and
            // once here, so both show the same value for one configuration object.
            URI uri = createUriForExecuteActivator(base, project);
            LOGGER.debug("execute activator uri: {}", uri);
            HttpPost request = new HttpPost(uri);
            request.setHeader(ACCEPT_XML_HEADER);

            String payload = RestActivationRequest.convertToXmlString(activation, false);
            request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

            try (CloseableHttpResponse rawResponse = client.execute(request, context)) {
                final HttpEntity entity = rawResponse.getEntity();
                try {
                    final StatusLine statusLine = rawResponse.getStatusLine();
                    LOGGER.debug("export status: {}", statusLine);
                    int statusCode = statusLine.getStatusCode();
                    if (statusCode == 200) {
                        // Only a 200 answer is parsed as an activation response; the status-only
                        // responses below carry no payload data.
                        return readRestActivationResponse(entity);
                    } else if (statusCode == 404) {
                        return new RestActivationResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
                    } else if (statusCode == 401 || statusCode == 403) {
                        return new RestActivationResponse(Status.PROCESSOR_AUTHORIZATION_ERROR);
                    } else {
                        return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, "unexpected status code " + statusCode);
                    }
                } finally {
                    EntityUtils.consumeQuietly(entity);
                }
            }
        }
    }
}
