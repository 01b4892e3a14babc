/*
 * Adapts the enactment system to a remote server that exposes a REST API under rest/welvenor/1.0.
 * Each remote operation follows the same path: build a fresh preemptive basic-auth context and a
 * new HTTP client from the SystemConfiguration, send XML (a GET for info, a POST elsewhere), then
 * map the HTTP status to a typed response. A 200 is parsed from the body, 404 becomes
 * PROCESSOR_SERVICE_NOT_FOUND, 401 or 403 becomes PROCESSOR_AUTHORIZATION_ERROR, and any other
 * code becomes PROCESSOR_UNEXPECTED with the code in its message. Nothing is kept between calls,
 * since the class has only static final fields and every call closes its client and response. The
 * class also registers which event builder and which JavaScript element builder serve each
 * activator subtype.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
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
	public static final String JSON_AUTHENTICATION_PASSWORD = "password";
	public static final String JSON_AUTHENTICATION_USERNAME = "username";
	private static final Logger LOGGER = LoggerFactory
			.getLogger(JiraSystem.class);
	/**
	 * Paths carry no leading slash and are resolved against the configured base URI by
	 * createUriFromPath. Export, patching and activator execution append "/" plus the project key.
	 */
	public static final String PATH_CONFIGURATION = "rest/welvenor/1.0/configuration";
	public static final String PATH_INFO = "rest/welvenor/1.0/info";
	public static final String PATH_SCRIPT_EXECUTION = "rest/welvenor/1.0/script";
	public static final String PATH_SCRIPT_PATCH = "rest/welvenor/1.0/script/patch";
	public static final String PATH_STATISTIC = "rest/welvenor/1.0/statistic";
	public static final String PATH_WORKFLOW_EXPORT = "rest/welvenor/1.0/workflow";
	public static final String PATH_EXECUTE_ACTIVATOR = "rest/welvenor/1.0/execute-activator";

	/**
	 * Builds the per-request context that carries the credentials. Callers pass it to
	 * client.execute together with the request; a client built by createHttpClient holds no
	 * credentials of its own.
	 */
	public static HttpClientContext authorizedContext(
			final SystemConfiguration configuration) {
		final URI base = configuration.getBaseUri();
		// The auth cache is keyed by this host, so scheme, host and port must match the base URI
		// that requests are sent to, or the cached scheme is not used for them.
		final HttpHost targetHost = new HttpHost(base.getHost(), base.getPort(),
				base.getScheme());
		final CredentialsProvider credsProvider = new BasicCredentialsProvider();
		final String username = configuration.getUsername();
		final String password = configuration.getPassword();
		// AuthScope.ANY offers the same username and password to any host, port or realm that
		// asks, including hosts reached through redirects.
		credsProvider.setCredentials(AuthScope.ANY,
				new UsernamePasswordCredentials(username, password));
		// cache a basic scheme for the target host so credentials are sent preemptively
		final AuthCache authCache = new BasicAuthCache();
		authCache.put(targetHost, new BasicScheme());
		final HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credsProvider);
		context.setAuthCache(authCache);
		return context;
	}

	/**
	 * Returns a new client that the caller must close. Every operation method opens one in
	 * try-with-resources, so no connection pool or cookie is shared between calls.
	 */
	public static CloseableHttpClient createHttpClient(
			final SystemConfiguration configuration) {
		final HttpClientBuilder builder = HttpClientBuilder.create();
		// The cookie store lives only as long as this client, so session cookies set by the server
		// are lost after each operation.
		builder.setDefaultCookieStore(new BasicCookieStore());
		// LaxRedirectStrategy also follows redirects for POST requests, which the default strategy
		// does not follow, so XML posts still reach a redirected endpoint.
		builder.setRedirectStrategy(new LaxRedirectStrategy());
		// When acceptSsl is set, the builder goes through initTrustAllSslContext before build();
		// the SSL setup must happen before build because the client is fixed once it is built.
		if (configuration.isAcceptSsl()) {
			initTrustAllSslContext(builder);
		}
		return builder.build();
	}

	/**
	 * Posts the configuration request as XML to PATH_CONFIGURATION and converts the reply into a
	 * RestConfigurationResponse. Transport errors and parse errors are not caught here and
	 * propagate as exceptions.
	 */
	@Override
	protected RestConfigurationResponse configuration0(
			final RestConfigurationRequest configuration,
			final SystemConfiguration systemConfiguration) throws Exception {
		final URI base = systemConfiguration.getBaseUri();
		// The context is created outside the client's try block; it holds only credentials and an
		// auth cache, so it needs no closing.
		final HttpContext context = authorizedContext(systemConfiguration);
		try (final CloseableHttpClient client = createHttpClient(systemConfiguration)) {
			final URI uri = createUriFromPath(base, PATH_CONFIGURATION);
			LOGGER.debug("configuration uri: {}", uri);
			final HttpPost request = new HttpPost(uri);
			request.setHeader(ACCEPT_XML_HEADER);
			final String payload = RestConfigurationRequest
					.convertToXmlString(configuration, false);
			request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

			// Closing the response releases its connection, and the enclosing block then closes
			// the client.
			try (final CloseableHttpResponse response = client.execute(request,
					context)) {
				final HttpEntity entity = response.getEntity();
				// The finally block drains the body even on the error branches, which do not read
				// it. Body text from a 404 or a 500 is therefore discarded, and only the status
				// code is reported.
				try {
					final StatusLine statusLine = response.getStatusLine();
					LOGGER.debug("scripting status: {}", statusLine);
					final int statusCode = statusLine.getStatusCode();
					// Only an exact 200 is treated as success. A 201 or 204, for example, falls
					// through to PROCESSOR_UNEXPECTED with "unexpected status code 201".
					if (statusCode == HttpStatus.SC_OK) {
						return readRestConfigurationResponse(entity);
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						return new RestConfigurationResponse(
								Status.PROCESSOR_SERVICE_NOT_FOUND);
					} else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
						return new RestConfigurationResponse(
								Status.PROCESSOR_AUTHORIZATION_ERROR);
					} else {
						return new RestConfigurationResponse(
								Status.PROCESSOR_UNEXPECTED, "unexpected status code "
										+ statusCode);
					}
				} finally {
					// consumeQuietly does nothing when the entity is null and suppresses IO
					// errors, so a failure while draining cannot hide the response already being
					// returned.
					EntityUtils.consumeQuietly(entity);
				}
			}
		}
	}

	/**
	 * With project "ABC" this resolves "rest/welvenor/1.0/script/patch/ABC" against the base. The
	 * project is appended unencoded, so a key containing "/" or spaces changes the path.
	 */
	private URI createUriForScriptPatching(final URI base, final String project) {
		return createUriFromPath(base, PATH_SCRIPT_PATCH + "/" + project);
	}

	/**
	 * The statistic path takes no project segment, unlike the export, patch and activator paths.
	 */
	private URI createUriForStatistic(final URI base) {
		return createUriFromPath(base, PATH_STATISTIC);
	}

	/**
	 * For project "ABC" the path is "rest/welvenor/1.0/workflow/ABC".
	 */
	private URI createUriForWorkflowExport(final URI base, final String project) {
		return createUriFromPath(base, PATH_WORKFLOW_EXPORT + "/" + project);
	}

	private URI createUriForExecuteActivator(final URI base,
			final String project) {
		return createUriFromPath(base, PATH_EXECUTE_ACTIVATOR + "/" + project);
	}

	/**
	 * Sends a scripting request to the fixed PATH_SCRIPT_EXECUTION endpoint, which has no project
	 * segment, and maps the reply with the same status rules as configuration0.
	 */
	@Override
	protected RestScriptingResponse execute0(final RestScriptingRequest scripting,
			final SystemConfiguration systemConfiguration) throws Exception {
		final URI base = systemConfiguration.getBaseUri();
		final HttpContext context = authorizedContext(systemConfiguration);
		try (final CloseableHttpClient client = createHttpClient(systemConfiguration)) {
			final URI uri = createUriFromPath(base, PATH_SCRIPT_EXECUTION);
			LOGGER.debug("scripting uri: {}", uri);
			final HttpPost request = new HttpPost(uri);
			request.setHeader(ACCEPT_XML_HEADER);
			final String payload = RestScriptingRequest.convertToXmlString(scripting,
					false);
			request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

			try (final CloseableHttpResponse response = client.execute(request,
					context)) {
				final HttpEntity entity = response.getEntity();
				try {
					final StatusLine statusLine = response.getStatusLine();
					LOGGER.debug("scripting status: {}", statusLine);
					final int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return readRestScriptingResponse(entity);
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						return new RestScriptingResponse(
								Status.PROCESSOR_SERVICE_NOT_FOUND);
					} else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
						return new RestScriptingResponse(
								Status.PROCESSOR_AUTHORIZATION_ERROR);
					} else {
						return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED,
								"unexpected status code " + statusCode);
					}
				} finally {
					EntityUtils.consumeQuietly(entity);
				}
			}
		}
	}

	@Override
	protected RestExportResponse export0(final ExportData export,
			final SystemConfiguration systemConfiguration) throws Exception {
		// The export data is converted to a Workflow before any client is opened, so a conversion
		// failure throws without sending a request.
		final Workflow workflow = convertToWorkflow(export);
		final URI base = systemConfiguration.getBaseUri();
		final HttpContext context = authorizedContext(systemConfiguration);
		try (final CloseableHttpClient client = createHttpClient(systemConfiguration)) {
			// The target project comes from the system configuration, not from the export data.
			final URI uri = createUriForWorkflowExport(base, systemConfiguration.getProject());
			LOGGER.debug("export uri: {}", uri);
			final HttpPost request = new HttpPost(uri);
			request.setHeader(ACCEPT_XML_HEADER);
			final String payload = Workflow.convertToXmlString(workflow, false);
			request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

			try (final CloseableHttpResponse response = client.execute(request,
					context)) {
				final HttpEntity entity = response.getEntity();
				try {
					final StatusLine statusLine = response.getStatusLine();
					LOGGER.debug("export status: {}", statusLine);
					final int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return readRestExportResponse(entity);
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						return new RestExportResponse(Status.PROCESSOR_SERVICE_NOT_FOUND);
					} else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
						return new RestExportResponse(
								Status.PROCESSOR_AUTHORIZATION_ERROR);
					} else {
						return new RestExportResponse(Status.PROCESSOR_UNEXPECTED,
								"unexpected status code " + statusCode);
					}
				} finally {
					EntityUtils.consumeQuietly(entity);
				}
			}
		}
	}

	/**
	 * This type key also names the event and element builder collections created below.
	 */
	@Override
	public String getType() {
		return "jira";
	}

	/**
	 * Builds a new collection on every call, so callers receive separate builder instances each
	 * time.
	 */
	@Override
	public EventBuilderCollection getEventBuilderCollection() {
		final EventBuilderCollection eventBuilderCollection = new EventBuilderCollection(
				getType());
		eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.TRANSITION_WF_V1,
				new TransitionEventBuilderV1());
		eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.SAVE_WF_V1,
				new SaveEventBuilderV1());
		eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.TRANSITION_WF_V2,
				new TransitionEventBuilderV2());
		eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.STEP_BY_STEP,
				new StepByStepEventBuilder());
		// ALL_AT_ONCE reuses the same event builder class as TRANSITION_WF_V2, each with its own
		// instance. Changing how one of them builds events means adding a separate builder class.
		eventBuilderCollection.addEventBuilder(EnactmentActivatorSubType.ALL_AT_ONCE,
				new TransitionEventBuilderV2());
		return eventBuilderCollection;
	}

	/**
	 * Each element builder gets one script string: the shared library.js followed by the
	 * mode-specific script, so definitions in the library come before the code that uses them. An
	 * IOException from readScript aborts the whole collection.
	 */
	@Override
	public ElementBuilderCollection getElementBuilderCollection() throws IOException {
		final ElementBuilderCollection elementBuilderCollection = new ElementBuilderCollection(
				getType());
		String script = readScript("javascript/jira/library.js")
				+ readScript("javascript/jira/stepByStep.js");
		elementBuilderCollection.addElementBuilder(EnactmentActivatorSubType.STEP_BY_STEP,
				new ScriptElementBuilder(script));
		// library.js is read a second time here instead of reusing the first string, so each
		// builder gets its own freshly concatenated script.
		script = readScript("javascript/jira/library.js")
				+ readScript("javascript/jira/allAtOnce.js");
		elementBuilderCollection.addElementBuilder(EnactmentActivatorSubType.ALL_AT_ONCE,
				new ScriptElementBuilder(script));
		return elementBuilderCollection;
	}

	/**
	 * Unlike the other operations, info sends a GET with no body and no project segment. It
	 * applies the same status mapping to produce a RestInfoResponse.
	 */
	@Override
	public RestInfoResponse info0(final SystemConfiguration systemConfiguration)
			throws Exception {
		final URI base = systemConfiguration.getBaseUri();
		final HttpContext context = authorizedContext(systemConfiguration);
		try (CloseableHttpClient client = createHttpClient(systemConfiguration)) {
			final URI uri = createUriFromPath(base, PATH_INFO);
			LOGGER.debug("scripting uri: {}", uri);
			final HttpGet request = new HttpGet(uri);
			request.setHeader(ACCEPT_XML_HEADER);
			try (final CloseableHttpResponse response = client.execute(request,
					context)) {
				final HttpEntity entity = response.getEntity();
				try {
					final StatusLine statusLine = response.getStatusLine();
					LOGGER.debug("scripting status: {}", statusLine);
					final int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return readRestInfoResponse(entity);
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						return new RestInfoResponse(
								Status.PROCESSOR_SERVICE_NOT_FOUND);
					} else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
						return new RestInfoResponse(
								Status.PROCESSOR_AUTHORIZATION_ERROR);
					} else {
						return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED,
								"unexpected status code " + statusCode);
					}
				} finally {
					EntityUtils.consumeQuietly(entity);
				}
			}
		}
	}

	/**
	 * Posts a script patching request to the project-specific patch endpoint and maps the reply as
	 * the other operations do.
	 */
	@Override
	protected RestScriptPatchingResponse patchScript0(
			final RestScriptPatchingRequest patching,
			final SystemConfiguration systemConfiguration) throws Exception {
		final URI base = systemConfiguration.getBaseUri();
		final HttpContext context = authorizedContext(systemConfiguration);
		try (final CloseableHttpClient client = createHttpClient(systemConfiguration)) {
			final URI uri = createUriForScriptPatching(base, systemConfiguration.getProject());
			LOGGER.debug("export uri: {}", uri);
			final HttpPost request = new HttpPost(uri);
			request.setHeader(ACCEPT_XML_HEADER);
			final String payload = RestScriptPatchingRequest.convertToXmlString(patching,
					false);
			request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

			try (final CloseableHttpResponse response = client.execute(request,
					context)) {
				final HttpEntity entity = response.getEntity();
				try {
					final StatusLine statusLine = response.getStatusLine();
					LOGGER.debug("export status: {}", statusLine);
					final int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return readRestScriptPatchingResponse(entity);
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						return new RestScriptPatchingResponse(
								Status.PROCESSOR_SERVICE_NOT_FOUND);
					} else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
						return new RestScriptPatchingResponse(
								Status.PROCESSOR_AUTHORIZATION_ERROR);
					} else {
						return new RestScriptPatchingResponse(
								Status.PROCESSOR_UNEXPECTED, "unexpected status code "
										+ statusCode);
					}
				} finally {
					EntityUtils.consumeQuietly(entity);
				}
			}
		}
	}

	/**
	 * Statistic requests are not scoped by project in the URI. Any project scoping must be carried
	 * inside the XML payload.
	 */
	@Override
	protected RestStatisticResponse statistic0(
			final RestStatisticRequest statistic,
			final SystemConfiguration systemConfiguration) throws Exception {
		final URI base = systemConfiguration.getBaseUri();
		final HttpContext context = authorizedContext(systemConfiguration);
		try (final CloseableHttpClient client = createHttpClient(systemConfiguration)) {
			final URI uri = createUriForStatistic(base);
			LOGGER.debug("statistic uri: {}", uri);
			final HttpPost request = new HttpPost(uri);
			request.setHeader(ACCEPT_XML_HEADER);
			final String payload = RestStatisticRequest.convertToXmlString(statistic,
					false);
			request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));
			try (final CloseableHttpResponse response = client.execute(request,
					context)) {
				final HttpEntity entity = response.getEntity();
				try {
					final StatusLine statusLine = response.getStatusLine();
					LOGGER.debug("export status: {}", statusLine);
					final int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						return readRestStatisticResponse(entity);
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						return new RestStatisticResponse(
								Status.PROCESSOR_SERVICE_NOT_FOUND);
					} else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
						return new RestStatisticResponse(
								Status.PROCESSOR_AUTHORIZATION_ERROR);
					} else {
						return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED,
								"unexpected status code " + statusCode);
					}
				} finally {
					EntityUtils.consumeQuietly(entity);
				}
			}
		}
	}

	/**
	 * Asks the remote server to run an activator for the configured project and maps the reply
	 * into a RestActivationResponse. A 200 whose body cannot be read surfaces as an exception
	 * rather than as a status.
	 */
	@Override
	protected RestActivationResponse executeActivator0(
			final RestActivationRequest activation,
			final SystemConfiguration systemConfiguration) throws Exception {
		LOGGER.debug("executeActivator0 {}", systemConfiguration.getProject());
		final URI base = systemConfiguration.getBaseUri();
		final HttpContext context = authorizedContext(systemConfiguration);
		try (final CloseableHttpClient client = createHttpClient(systemConfiguration)) {
			// For project "ABC" the request goes to "rest/welvenor/1.0/execute-activator/ABC"
			// under the base URI.
			final URI uri = createUriForExecuteActivator(base, systemConfiguration.getProject());
			LOGGER.debug("execute activator uri: {}", uri);
			final HttpPost request = new HttpPost(uri);
			request.setHeader(ACCEPT_XML_HEADER);
			final String payload = RestActivationRequest.convertToXmlString(activation,
					false);
			request.setEntity(new StringEntity(payload, APPLICATION_XML_UTF8));

			try (final CloseableHttpResponse response = client.execute(request,
					context)) {
				final HttpEntity entity = response.getEntity();
				try {
					final StatusLine statusLine = response.getStatusLine();
					LOGGER.debug("export status: {}", statusLine);
					final int statusCode = statusLine.getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						// Only this branch reads the body; the finally block then drains whatever
						// readRestActivationResponse left unread.
						return readRestActivationResponse(entity);
					} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
						return new RestActivationResponse(
								Status.PROCESSOR_SERVICE_NOT_FOUND);
					} else if ((statusCode == HttpStatus.SC_UNAUTHORIZED) || (statusCode == HttpStatus.SC_FORBIDDEN)) {
						return new RestActivationResponse(
								Status.PROCESSOR_AUTHORIZATION_ERROR);
					} else {
						return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED,
								"unexpected status code " + statusCode);
					}
				} finally {
					EntityUtils.consumeQuietly(entity);
				}
			}
		}
	}
}
