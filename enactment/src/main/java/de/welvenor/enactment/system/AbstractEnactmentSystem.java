package de.welvenor.enactment.system;

import de.welvenor.enactment.converter.ProcessToWorkflowConverter;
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
import de.welvenor.enactment.workflow.event.EventBuilderCollection;
import de.welvenor.enactment.workflow.model.Workflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * common super class for enactment systems
 */
public abstract class AbstractEnactmentSystem implements EnactmentSystem {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEnactmentSystem.class);

	/**
	 * create uri by path
	 *
	 * @param base
	 *            base uri
	 * @param path
	 *            path to add to uri
	 * @return by path created uri
	 */
	public static URI createUriFromPath(final URI base, final String path) {
		// The empty list leaves any query of the base URI untouched.
		return createUriFromPath(base, path, Collections.emptyList());
	}

	/**
	 * create uri from path and query parameters
	 *
	 * @param base
	 *            base uri
	 * @param path
	 *            path to add to uri
	 * @param parameters
	 *            query parameters
	 * @return created uri
	 */
	public static URI createUriFromPath(final URI base, final String path, final List<NameValuePair> parameters) {
		// Any failure here, including a malformed base or joined path, is rethrown as the
		// unchecked EnactmentException with the path in its message.
		try {
			// create initial uri builder
			final URIBuilder builder = new URIBuilder(base);
			// create uri with path
			final String initialPath = builder.getPath();
			final StringBuilder sb;
			if (initialPath != null) {
				sb = new StringBuilder(initialPath);
			} else {
				sb = new StringBuilder();
			}
			// A slash is added only when the base path is empty, missing or lacks a trailing one.
			// For example, "/api" plus "info" gives "/api/info", and "/api/" plus "info" also
			// gives "/api/info". The path itself is not trimmed, so "/api" plus "/info" gives
			// "/api//info".
			final int last = sb.length() - 1;
			if (last < 0 || sb.charAt(last) != '/') {
				sb.append('/');
			}
			sb.append(path);
			builder.setPath(sb.toString());
			// add query parameters
			if (!parameters.isEmpty()) {
				// URIBuilder.setParameters replaces any query already on the base URI. Skipping it
				// for an empty list keeps the base query as it was.
				builder.setParameters(parameters);
			}
			// finally build and return uri
			return builder.build();
		} catch (final Exception e) {
			throw new EnactmentException("can not create uri for path: " + path, e);
		}
	}

	/**
	 * initialize ssl context that trusts all certificates and skips the hostname verification for passed http client
	 * builder, see {@link SystemConfiguration#isAcceptSsl()}
	 *
	 * @param builder
	 *            http client builder to init
	 */
	@SuppressWarnings("deprecation")
	protected static final void initTrustAllSslContext(final HttpClientBuilder builder) {
		// accept any host name and any certificate chain, self-signed ones included
		builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
		// setSslcontext is the deprecated HttpClient 4 setter, which is why the warning is
		// suppressed.
		try {
			final SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
			sslContextBuilder.loadTrustMaterial(TrustAllStrategy.INSTANCE);
			builder.setSslcontext(sslContextBuilder.build());
		} catch (final Exception e) {
			// A failure to build the context is rethrown unchecked, so this setup never fails
			// silently.
			throw new EnactmentException("can not create ssl context", e);
		}
	}

	/**
	 * The public methods are final and wrap an abstract "0" method, so callers always get a
	 * response object instead of an exception. Only a connection refusal or an unresolvable host
	 * thrown directly by the implementation maps to PROCESSOR_SYSTEM_NOT_FOUND. If such an
	 * exception is wrapped, for example in EnactmentException, it falls through to
	 * PROCESSOR_UNEXPECTED, as do Errors. The message passed on may be null.
	 */
	@Override
	public final RestConfigurationResponse configuration(final RestConfigurationRequest request, final SystemConfiguration configuration) {
		LOGGER.debug("executing with configuration {}", configuration);
		try {
			return configuration0(request, configuration);
		} catch (final HttpHostConnectException | UnknownHostException e) {
			LOGGER.warn("can not connect to host", e);
			return new RestConfigurationResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
		} catch (final Throwable e) {
			LOGGER.warn("configuration failed, returning response", e);
			return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * implementation of configuration method
	 *
	 * @param request
	 *            restconfiguration request
	 * @param configuration
	 *            system configuration
	 * @return restconfiguration response with information about success of configuration
	 * @throws Exception
	 *             Exception
	 */
	protected abstract RestConfigurationResponse configuration0(RestConfigurationRequest request, SystemConfiguration configuration) throws Exception;

	/**
	 * Same error mapping as configuration.
	 */
	@Override
	public final RestScriptingResponse execute(final RestScriptingRequest scripting, final SystemConfiguration configuration) {
		LOGGER.debug("executing with configuration {}", configuration);
		try {
			return execute0(scripting, configuration);
		} catch (final HttpHostConnectException | UnknownHostException e) {
			LOGGER.warn("can not connect to host", e);
			return new RestScriptingResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
		} catch (final Throwable e) {
			LOGGER.warn("script execution failed, returning response", e);
			return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * execute scripting
	 *
	 * @param scripting
	 *            scripting data
	 * @param configuration
	 *            system configuration
	 * @return restscripting response with information about success of scripting
	 * @throws Exception
	 *             implementation specific exception
	 */
	protected abstract RestScriptingResponse execute0(
	// @formatter:off
		RestScriptingRequest scripting,
		SystemConfiguration configuration
	// @formatter:on
	) throws Exception;

	/**
	 * Same error mapping as configuration. This method is not final, so a subclass may override
	 * the mapping as well as executeActivator0.
	 */
	@Override
	public RestActivationResponse executeActivator(final RestActivationRequest request, final SystemConfiguration configuration) {
		LOGGER.debug("executing with configuration {}", configuration);
		try {
			return executeActivator0(request, configuration);
		} catch (final HttpHostConnectException | UnknownHostException e) {
			LOGGER.warn("can not connect to host", e);
			return new RestActivationResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
		} catch (final Throwable e) {
			LOGGER.warn("script execution failed, returning response", e);
			return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * execute activator script.
	 *
	 * @param request
	 *            webservice request to the activator script
	 * @param configuration
	 *            processor system configuration
	 * @return activator response
	 * @throws Exception
	 *             exception thrown during script execution
	 */
	protected abstract RestActivationResponse executeActivator0(
	// @formatter:off
		RestActivationRequest request,
		SystemConfiguration configuration
	// @formatter:on
	) throws Exception;

	/**
	 * Same error mapping as configuration.
	 */
	@Override
	public final RestExportResponse export(final ExportData exportData, final SystemConfiguration configuration) {
		LOGGER.debug("executing with configuration {}", configuration);
		try {
			return export0(exportData, configuration);
		} catch (final HttpHostConnectException | UnknownHostException e) {
			LOGGER.warn("can not connect to host", e);
			return new RestExportResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
		} catch (final Throwable e) {
			LOGGER.warn("export failed, returning response", e);
			return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * execute export
	 *
	 * @param exportData
	 *            export data
	 * @param configuration
	 *            system configuration
	 * @return restexport response with information about success of export
	 * @throws Exception
	 *             implementation specific exception
	 */
	protected abstract RestExportResponse export0(
	// @formatter:off
		ExportData exportData,
		SystemConfiguration configuration
	// @formatter:on
	) throws Exception;

	/**
	 * convert previously exported data to workflow
	 *
	 * @param exportData
	 *            export data
	 * @return workflow
	 * @throws Exception
	 *             exception
	 */
	protected Workflow convertToWorkflow(final ExportData exportData) throws Exception {
		// An IOException from getElementBuilderCollection propagates to the caller. The process
		// stream is passed to the converter and is not closed here.
		final EventBuilderCollection eventBuilderCollection = getEventBuilderCollection();
		final ElementBuilderCollection elementBuilderCollection = getElementBuilderCollection();
		final ProcessToWorkflowConverter converter = new ProcessToWorkflowConverter();
		return converter.convert(exportData.getExporterName(), exportData.getProcess(), eventBuilderCollection, elementBuilderCollection);
	}

	/**
	 * Same error mapping as configuration.
	 */
	@Override
	public final RestInfoResponse info(final SystemConfiguration configuration) {
		LOGGER.debug("executing with configuration {}", configuration);
		try {
			return info0(configuration);
		} catch (final HttpHostConnectException | UnknownHostException e) {
			LOGGER.warn("can not connect to host", e);
			return new RestInfoResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
		} catch (final Throwable e) {
			LOGGER.warn("script execution failed, returning response", e);
			return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * fetches information about current processor system
	 *
	 * @param configuration
	 *            system configuration
	 * @return restinfo response with information about the system
	 * @throws Exception
	 *             implementation specific exception
	 */
	protected abstract RestInfoResponse info0(SystemConfiguration configuration) throws Exception;

	/**
	 * Same error mapping as configuration.
	 */
	@Override
	public final RestScriptPatchingResponse patchScript(final RestScriptPatchingRequest patching, final SystemConfiguration configuration) {
		LOGGER.debug("executing with configuration {}", configuration);
		try {
			return patchScript0(patching, configuration);
		} catch (final HttpHostConnectException | UnknownHostException e) {
			LOGGER.warn("can not connect to host", e);
			return new RestScriptPatchingResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
		} catch (final Throwable e) {
			LOGGER.warn("script execution failed, returning response", e);
			return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * execute script patching
	 *
	 * @param patching
	 *            script patching data
	 * @param configuration
	 *            system configuration
	 * @return restscript patching response with information about success of patching
	 * @throws Exception
	 *             implementation specific exception
	 */
	protected abstract RestScriptPatchingResponse patchScript0(
	// @formatter:off
		RestScriptPatchingRequest patching,
		SystemConfiguration configuration
	// @formatter:on
	) throws Exception;

	/**
	 * reads restconfigurationresponse from passed entity
	 *
	 * @param entity
	 *            entity with restconfigurationresponse
	 * @return readed restconfigurationresponse
	 * @throws IOException
	 *             error while reading entity
	 */
	protected final RestConfigurationResponse readRestConfigurationResponse(@CheckForNull final HttpEntity entity) throws IOException {
		// A missing entity or a non-XML content type becomes an error response without the body
		// being read. The check is a case-sensitive prefix match, so "application/xml;
		// charset=UTF-8" passes, while "text/xml" or a missing header is rejected. The content
		// stream is always closed. Only JAXB parse errors become responses; an IOException from
		// getContent goes to the caller, where the public wrapper maps it.
		if (entity == null) {
			return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestConfigurationResponse");
		}
		final Header contentType = entity.getContentType();
		if (contentType == null || !StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
			return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
		}
		try (final InputStream input = entity.getContent()) {
			return RestConfigurationResponse.read(input);
		} catch (final JAXBException e) {
			LOGGER.warn("can not read RestConfigurationResponse from enactment server", e);
			return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * reads restexportresponse from passed entity
	 *
	 * @param entity
	 *            entity with restexportresponse
	 * @return readed restexportresponse
	 * @throws IOException
	 *             error while reading entity
	 */
	protected final RestExportResponse readRestExportResponse(@CheckForNull final HttpEntity entity) throws IOException {
		// Same null, content type and parse handling as readRestConfigurationResponse.
		if (entity == null) {
			return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestExportResponse");
		}
		final Header contentType = entity.getContentType();
		if (contentType == null || !StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
			return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
		}
		try (final InputStream input = entity.getContent()) {
			return RestExportResponse.read(input);
		} catch (final JAXBException e) {
			LOGGER.warn("can not read RestExportResponse from enactment server", e);
			return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * reads restactivationresponse from passed entity
	 *
	 * @param entity
	 *            entity with restactivationresponse
	 * @return readed restactivationresponse
	 * @throws IOException
	 *             error while reading entity
	 */
	protected final RestActivationResponse readRestActivationResponse(@CheckForNull final HttpEntity entity) throws IOException {
		// Same null, content type and parse handling as readRestConfigurationResponse.
		if (entity == null) {
			return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestExportResponse");
		}
		final Header contentType = entity.getContentType();
		if (contentType == null || !StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
			return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
		}
		try (final InputStream input = entity.getContent()) {
			return RestActivationResponse.read(input);
		} catch (final JAXBException e) {
			LOGGER.warn("can not read RestExportResponse from enactment server", e);
			return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * reads restinforesponse from passed entity
	 *
	 * @param entity
	 *            entity with restinforesponse
	 * @return restinforesponse
	 * @throws IOException
	 *             error while reading restinforesponse
	 */
	protected final RestInfoResponse readRestInfoResponse(@CheckForNull final HttpEntity entity) throws IOException {
		// Same null, content type and parse handling as readRestConfigurationResponse.
		if (entity == null) {
			return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestInfoResponse");
		}
		final Header contentType = entity.getContentType();
		if (contentType == null || !StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
			return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
		}
		try (final InputStream input = entity.getContent()) {
			return RestInfoResponse.read(input);
		} catch (final JAXBException e) {
			LOGGER.warn("can not read RestInfoResponse from enactment server", e);
			return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * reads restscriptingresponse from passed entity
	 *
	 * @param entity
	 *            entity with restscriptingresponse
	 * @return readed restscriptingresponse
	 * @throws IOException
	 *             error while reading entity
	 */
	protected final RestScriptingResponse readRestScriptingResponse(@CheckForNull final HttpEntity entity) throws IOException {
		// Same null, content type and parse handling as readRestConfigurationResponse.
		if (entity == null) {
			return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestScriptingResponse");
		}
		final Header contentType = entity.getContentType();
		if (contentType == null || !StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
			return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
		}
		try (final InputStream input = entity.getContent()) {
			return RestScriptingResponse.read(input);
		} catch (final JAXBException e) {
			LOGGER.warn("can not read RestScriptingResponse from enactment server", e);
			return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * reads restscriptpatchingresponse from passed entity
	 *
	 * @param entity
	 *            entity with restscriptpatchingresponse
	 * @return restscriptpatchingresponse
	 * @throws IOException
	 *             error while reading restscriptpatchingresponse
	 */
	protected final RestScriptPatchingResponse readRestScriptPatchingResponse(@CheckForNull final HttpEntity entity) throws IOException {
		// Same null, content type and parse handling as readRestConfigurationResponse.
		if (entity == null) {
			return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestScriptPatchingResponse");
		}
		final Header contentType = entity.getContentType();
		if (contentType == null || !StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
			return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
		}
		try (final InputStream input = entity.getContent()) {
			return RestScriptPatchingResponse.read(input);
		} catch (final JAXBException e) {
			LOGGER.warn("can not read RestScriptPatchingResponse from enactment server", e);
			return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * reads rest statistic response from passed httpentity.
	 *
	 * @param entity
	 *            entity with statistic response.
	 * @return statistic response or if any error occurs a filled response with an error status
	 * @throws IOException
	 *             error while reading statistic response from entity.
	 */
	protected final RestStatisticResponse readRestStatisticResponse(@CheckForNull final HttpEntity entity) throws IOException {
		// Same null, content type and parse handling as readRestConfigurationResponse.
		if (entity == null) {
			return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestStatisticResponse");
		}
		final Header contentType = entity.getContentType();
		if (contentType == null || !StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
			return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
		}
		try (final InputStream input = entity.getContent()) {
			return RestStatisticResponse.read(input);
		} catch (final JAXBException e) {
			LOGGER.warn("can not read RestScriptingResponse from enactment server", e);
			return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * Same error mapping as configuration.
	 */
	@Override
	public final RestStatisticResponse statistic(final RestStatisticRequest statistic, final SystemConfiguration configuration) {
		LOGGER.debug("executing with configuration {}", configuration);
		try {
			return statistic0(statistic, configuration);
		} catch (final HttpHostConnectException | UnknownHostException e) {
			LOGGER.warn("can not connect to host", e);
			return new RestStatisticResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
		} catch (final Throwable e) {
			LOGGER.warn("script execution failed, returning response", e);
			return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
		}
	}

	/**
	 * reads a classpath resource as UTF-8 text, lines joined by newline
	 *
	 * @param path
	 *            classpath resource path
	 * @return resource content
	 * @throws IOException
	 *             error while reading resource
	 */
	public final String readScript(final String path) throws IOException {
		// The resource is resolved by the class loader of the concrete subclass, so the path is
		// taken from the classpath root of that loader.
		try (final InputStream scriptAsStream = this.getClass().getClassLoader().getResourceAsStream(path);
		// @formatter:off
				final InputStreamReader scriptInputStreamReader = new InputStreamReader(
					scriptAsStream,
					StandardCharsets.UTF_8
				);
				final BufferedReader scriptBufferedReader = new BufferedReader(
					scriptInputStreamReader
				);
				// @formatter:on
		) {
			// lines() drops every line terminator, including a final one, before joining with
			// "\n". For example, "a\r\nb\n" becomes "a\nb".
			return scriptBufferedReader.lines().collect(Collectors.joining("\n"));
		}
	}

	/**
	 * execute statistic call.
	 *
	 * @param statistic
	 *            data for the call of the statistic enactment system interface
	 * @param configuration
	 *            system configuration
	 * @return reststatistic response with information about success of call.
	 * @throws Exception
	 *             implementation specific exception
	 */
	protected abstract RestStatisticResponse statistic0(
	// @formatter:off
		RestStatisticRequest statistic,
		SystemConfiguration configuration
		// @formatter:on
	) throws Exception;
}
