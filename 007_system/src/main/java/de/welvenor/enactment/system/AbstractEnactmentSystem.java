/*
 * Base for enactment systems that talk to a remote server: each public operation logs the
 * configuration, calls the matching abstract method a subclass supplies, and turns anything thrown
 * there into a response carrying a status. A refused connection or an unresolvable host becomes
 * PROCESSOR_SYSTEM_NOT_FOUND; every other throwable becomes PROCESSOR_UNEXPECTED with the
 * exception message. Subclasses also get helpers that build request URIs under a base URI, set up
 * an HTTP client builder's SSL handling, turn an HTTP response entity into the typed XML response,
 * convert export data into a Workflow, and read script text from the classpath.
 */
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
import javax.net.ssl.SSLContext;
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
 * base implementation of an enactment system. each implementing class
 * has to implement the abstract methods. the public methods log the
 * configuration, delegate to the corresponding abstract method and turn
 * any failure into an error response.
 *
 */
public abstract class AbstractEnactmentSystem implements EnactmentSystem {
    /**
     * Bound to this base class, so messages from the wrappers below are logged under its name
     * whichever subclass is running.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(AbstractEnactmentSystem.class);

    /**
     * Same as the three-argument form with an empty parameter list, so any query the base URI
     * already carries is kept.
     */
    public static URI createUriFromPath(URI base, String path) {
        return createUriFromPath(base, path, Collections.emptyList());
    }

    public static URI createUriFromPath(URI base, String path, List<NameValuePair> parameters) {
        try {
            URIBuilder builder = new URIBuilder(base);
            String initialPath = builder.getPath();
            StringBuilder sb;
            if (initialPath != null) {
                sb = new StringBuilder(initialPath);
            } else {
                sb = new StringBuilder();
            }
            // For an empty path last is -1, so the check short-circuits before charAt and a single
            // leading '/' is added.
            int last = sb.length() - 1;
            if (last < 0 || (sb.charAt(last) != '/')) {
                sb.append('/');
            }
            sb.append(path);
            builder.setPath(sb.toString());
            // setParameters replaces any query parameters already on the base URI, so it is
            // applied only when there are parameters to set.
            if (!parameters.isEmpty()) {
                builder.setParameters(parameters);
            }
            return builder.build();
        } catch (Exception e) {
            // Any failure, such as a malformed result, is rethrown as EnactmentException; since
            // the method declares no checked exceptions, callers receive it unchecked.
            throw new EnactmentException("can not create uri for path: " + path, e);
        }
    }

    /**
     * Changes only the given builder, so the caller still has to build the client afterwards.
     * Hostname checking is switched off (NoopHostnameVerifier accepts every host name), and the
     * SSL context takes its trust material from TrustAllStrategy.INSTANCE.
     */
    protected static final void initTrustAllSslContext(HttpClientBuilder builder) {
        builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        try {
            SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
            sslContextBuilder.loadTrustMaterial(TrustAllStrategy.INSTANCE);
            SSLContext sslContext = sslContextBuilder.build();
            builder.setSslcontext(sslContext);
        } catch (Exception e) {
            // Errors while building the context are wrapped in the unchecked EnactmentException,
            // so the method declares no checked exceptions.
            throw new EnactmentException("can not create ssl context", e);
        }
    }

    /**
     * Hands off to configuration0 and returns a response instead of throwing for anything
     * configuration0 throws. A refused connection or an unknown host gives
     * PROCESSOR_SYSTEM_NOT_FOUND without a message; any other Throwable, errors included, gives
     * PROCESSOR_UNEXPECTED with the exception's message, which can be null. The narrower catch has
     * to stay before the Throwable one, because Java rejects the reverse order.
     */
    @Override
    public final RestConfigurationResponse configuration(RestConfigurationRequest request, SystemConfiguration configuration) {
        LOGGER.debug("executing with configuration {}", configuration);
        try {
            return configuration0(request, configuration);
        } catch (HttpHostConnectException | UnknownHostException e) {
            LOGGER.warn("can not connect to host", e);
            return new RestConfigurationResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
        } catch (Throwable e) {
            LOGGER.warn("configuration failed, returning response", e);
            return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
        }
    }

    /**
     * Subclass hook that does the actual work; it may throw anything, because the wrapper above
     * converts every failure into a response.
     */
    protected abstract RestConfigurationResponse configuration0(RestConfigurationRequest request,
                                                                SystemConfiguration configuration) throws Exception;

    /**
     * Same failure mapping as configuration, applied around execute0.
     */
    @Override
    public final RestScriptingResponse execute(RestScriptingRequest scripting, SystemConfiguration configuration) {
        LOGGER.debug("executing with configuration {}", configuration);
        try {
            return execute0(scripting, configuration);
        } catch (HttpHostConnectException | UnknownHostException e) {
            LOGGER.warn("can not connect to host", e);
            return new RestScriptingResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
        } catch (Throwable e) {
            LOGGER.warn("script execution failed, returning response", e);
            return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
        }
    }

    /**
     * Subclass hook for running a script; failures are mapped by execute.
     */
    protected abstract RestScriptingResponse execute0(RestScriptingRequest scripting, SystemConfiguration configuration) throws Exception;

    /**
     * Same mapping around executeActivator0. Unlike the other wrappers this method is not final,
     * so a subclass that overrides it loses the mapping unless it calls super.
     */
    @Override
    public RestActivationResponse executeActivator(RestActivationRequest request, SystemConfiguration configuration) {
        LOGGER.debug("executing with configuration {}", configuration);
        try {
            return executeActivator0(request, configuration);
        } catch (HttpHostConnectException | UnknownHostException e) {
            LOGGER.warn("can not connect to host", e);
            return new RestActivationResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
        } catch (Throwable e) {
            LOGGER.warn("script execution failed, returning response", e);
            return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
        }
    }

    /**
     * Subclass hook for activation; failures are mapped by executeActivator.
     */
    protected abstract RestActivationResponse executeActivator0(RestActivationRequest request,
                                                                SystemConfiguration configuration) throws Exception;

    /**
     * Same failure mapping as configuration, applied around export0.
     */
    @Override
    public final RestExportResponse export(ExportData exportData, SystemConfiguration configuration) {
        LOGGER.debug("executing with configuration {}", configuration);
        try {
            return export0(exportData, configuration);
        } catch (HttpHostConnectException | UnknownHostException e) {
            LOGGER.warn("can not connect to host", e);
            return new RestExportResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
        } catch (Throwable e) {
            LOGGER.warn("export failed, returning response", e);
            return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
        }
    }

    /**
     * Receives the export data exactly as passed to export; convertToWorkflow can turn it into a
     * Workflow.
     */
    protected abstract RestExportResponse export0(ExportData exportData, SystemConfiguration configuration) throws Exception;

    /**
     * Builds a Workflow from the exported process. It fetches the event and element builder
     * collections, then hands them, together with the exporter name and the process, to a new
     * ProcessToWorkflowConverter. Exceptions from the converter propagate, so when this is called
     * from export0 they end up as a PROCESSOR_UNEXPECTED response.
     */
    protected Workflow convertToWorkflow(ExportData exportData) throws Exception {
        final EventBuilderCollection eventBuilderCollection = getEventBuilderCollection();
        final ElementBuilderCollection elementBuilderCollection = getElementBuilderCollection();
        final ProcessToWorkflowConverter converter = new ProcessToWorkflowConverter();
        return converter.convert(exportData.getExporterName(), exportData.getProcess(), eventBuilderCollection, elementBuilderCollection);
    }

    /**
     * Same failure mapping as configuration, applied around info0; this is the only operation that
     * needs no request object.
     */
    @Override
    public final RestInfoResponse info(SystemConfiguration configuration) {
        LOGGER.debug("executing with configuration {}", configuration);
        try {
            return info0(configuration);
        } catch (HttpHostConnectException | UnknownHostException e) {
            LOGGER.warn("can not connect to host", e);
            return new RestInfoResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
        } catch (Throwable e) {
            LOGGER.warn("script execution failed, returning response", e);
            return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
        }
    }

    /**
     * Subclass hook that fetches information from the system; failures are mapped by info.
     */
    protected abstract RestInfoResponse info0(SystemConfiguration configuration) throws Exception;

    /**
     * Same failure mapping as configuration, applied around patchScript0.
     */
    @Override
    public final RestScriptPatchingResponse patchScript(RestScriptPatchingRequest patching,
                                                        SystemConfiguration configuration) {
        LOGGER.debug("executing with configuration {}", configuration);
        try {
            return patchScript0(patching, configuration);
        } catch (HttpHostConnectException | UnknownHostException e) {
            LOGGER.warn("can not connect to host", e);
            return new RestScriptPatchingResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
        } catch (Throwable e) {
            LOGGER.warn("script execution failed, returning response", e);
            return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
        }
    }

    /**
     * Same failure mapping as configuration, applied around statistic0.
     */
    @Override
    public final RestStatisticResponse statistic(RestStatisticRequest statistic, SystemConfiguration configuration) {
        LOGGER.debug("executing with configuration {}", configuration);
        try {
            return statistic0(statistic, configuration);
        } catch (HttpHostConnectException | UnknownHostException e) {
            LOGGER.warn("can not connect to host", e);
            return new RestStatisticResponse(Status.PROCESSOR_SYSTEM_NOT_FOUND);
        } catch (Throwable e) {
            LOGGER.warn("script execution failed, returning response", e);
            return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
        }
    }

    /**
     * Subclass hook for patching a script; failures are mapped by patchScript.
     */
    protected abstract RestScriptPatchingResponse patchScript0(RestScriptPatchingRequest patching,
                                                               SystemConfiguration configuration) throws Exception;
    /**
     * Subclass hook for statistics; failures are mapped by statistic.
     */
    protected abstract RestStatisticResponse statistic0(RestStatisticRequest statistic,
                                                                               SystemConfiguration configuration) throws Exception;

    /**
     * Turns an HTTP response entity into a RestConfigurationResponse. A missing entity, or a
     * content type that does not start with XML_MIME_TYPE, each gives PROCESSOR_UNEXPECTED without
     * reading the body; otherwise the body is parsed as XML. Only JAXB parse errors are caught
     * here. An IOException while reading goes to the caller, and inside a hook such as
     * configuration0 the public wrapper then maps it.
     */
    protected final RestConfigurationResponse readRestConfigurationResponse(@CheckForNull HttpEntity entity)
            throws IOException {
        if (entity == null) {
            return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestConfigurationResponse");
        }
        final Header contentType = entity.getContentType();
        // A prefix match lets a header that carries parameters after the type, such as a charset,
        // still count as XML.
        if (contentType != null && StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
            try {
                // try-with-resources closes the content stream whether parsing succeeds or throws.
                try (final InputStream input = entity.getContent()) {
                    return RestConfigurationResponse.read(input);
                }
            } catch (JAXBException e) {
                LOGGER.warn("can not read RestConfigurationResponse from enactment server", e);
                return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
            }
        }
        return new RestConfigurationResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
    }

    /**
     * Same checks and parsing as readRestConfigurationResponse, producing a RestExportResponse for
     * use in export0.
     */
    protected final RestExportResponse readRestExportResponse(@CheckForNull HttpEntity entity)
            throws IOException {
        if (entity == null) {
            return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestExportResponse");
        }
        final Header contentType = entity.getContentType();
        if (contentType != null && StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
            try {
                try (final InputStream input = entity.getContent()) {
                    return RestExportResponse.read(input);
                }
            } catch (JAXBException e) {
                LOGGER.warn("can not read RestExportResponse from enactment server", e);
                return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
            }
        }
        return new RestExportResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
    }

    /**
     * Same checks and parsing as readRestConfigurationResponse, producing a RestActivationResponse
     * for use in executeActivator0.
     */
    protected final RestActivationResponse readRestActivationResponse(@CheckForNull HttpEntity entity)
            throws IOException {
        if (entity == null) {
            return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestExportResponse");
        }
        final Header contentType = entity.getContentType();
        if (contentType != null && StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
            try {
                try (final InputStream input = entity.getContent()) {
                    return RestActivationResponse.read(input);
                }
            } catch (JAXBException e) {
                LOGGER.warn("can not read RestExportResponse from enactment server", e);
                return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
            }
        }
        return new RestActivationResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
    }

    /**
     * Same checks and parsing as readRestConfigurationResponse, producing a RestInfoResponse for
     * use in info0.
     */
    protected final RestInfoResponse readRestInfoResponse(@CheckForNull HttpEntity entity)
            throws IOException {
        if (entity == null) {
            return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestInfoResponse");
        }
        final Header contentType = entity.getContentType();
        if (contentType != null && StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
            try {
                try (final InputStream input = entity.getContent()) {
                    return RestInfoResponse.read(input);
                }
            } catch (JAXBException e) {
                LOGGER.warn("can not read RestInfoResponse from enactment server", e);
                return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
            }
        }
        return new RestInfoResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
    }

    /**
     * Same checks and parsing as readRestConfigurationResponse, producing a RestScriptingResponse
     * for use in execute0.
     */
    protected final RestScriptingResponse readRestScriptingResponse(@CheckForNull HttpEntity entity)
            throws IOException {
        if (entity == null) {
            return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestScriptingResponse");
        }
        final Header contentType = entity.getContentType();
        if (contentType != null && StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
            try {
                try (final InputStream input = entity.getContent()) {
                    return RestScriptingResponse.read(input);
                }
            } catch (JAXBException e) {
                LOGGER.warn("can not read RestScriptingResponse from enactment server", e);
                return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
            }
        }
        return new RestScriptingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
    }

    /**
     * Same checks and parsing as readRestConfigurationResponse, producing a
     * RestScriptPatchingResponse for use in patchScript0.
     */
    protected final RestScriptPatchingResponse readRestScriptPatchingResponse(@CheckForNull HttpEntity entity)
            throws IOException {
        if (entity == null) {
            return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestScriptPatchingResponse");
        }
        final Header contentType = entity.getContentType();
        if (contentType != null && StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
            try {
                try (final InputStream input = entity.getContent()) {
                    return RestScriptPatchingResponse.read(input);
                }
            } catch (JAXBException e) {
                LOGGER.warn("can not read RestScriptPatchingResponse from enactment server", e);
                return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
            }
        }
        return new RestScriptPatchingResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
    }

    /**
     * Same checks and parsing as readRestConfigurationResponse, producing a RestStatisticResponse
     * for use in statistic0.
     */
    protected final RestStatisticResponse readRestStatisticResponse(@CheckForNull HttpEntity entity)
            throws IOException {
        if (entity == null) {
            return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, "received emtpy RestStatisticResponse");
        }
        final Header contentType = entity.getContentType();
        if (contentType != null && StringUtils.startsWith(contentType.getValue(), XML_MIME_TYPE)) {
            try {
                try (final InputStream input = entity.getContent()) {
                    return RestStatisticResponse.read(input);
                }
            } catch (JAXBException e) {
                LOGGER.warn("can not read RestScriptingResponse from enactment server", e);
                return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, e.getMessage());
            }
        }
        return new RestStatisticResponse(Status.PROCESSOR_UNEXPECTED, "unexpected content type");
    }

    /**
     * Reads a classpath resource as UTF-8 text. It uses the class loader of the concrete runtime
     * class, so path is resolved from the classpath root as that loader sees it. The three
     * resources are closed in reverse order when the block ends.
     */
    public final String readScript(String path) throws IOException {
        final String script;
        try (InputStream scriptAsStream = getClass().getClassLoader().getResourceAsStream(path);
             InputStreamReader scriptInputStreamReader = new InputStreamReader(scriptAsStream, StandardCharsets.UTF_8);
             BufferedReader scriptBufferedReader = new BufferedReader(scriptInputStreamReader)
        ) {
            // Rejoining lines with '\n' normalizes line endings and drops a final line break: a
            // resource holding a\r\nb\n yields a\nb.
            script = scriptBufferedReader.lines().collect(Collectors.joining("\n"));
        }
        return script;
    }
}
