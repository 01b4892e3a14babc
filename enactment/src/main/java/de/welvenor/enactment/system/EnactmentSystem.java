package de.welvenor.enactment.system;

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

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

/**
 * interface for all supported enactment systems
 */
public interface EnactmentSystem {
	/** type of an undefined system */
	public static final String TYPE_UNDEFINED = "undefined";
	/** header value for requesting content type xml */
	public static final Header ACCEPT_XML_HEADER = new BasicHeader(HttpHeaders.ACCEPT, ContentType.APPLICATION_XML.getMimeType());
	/** mime type application/xml with character encoding UTF-8 */
	public static final ContentType APPLICATION_XML_UTF8 = ContentType.APPLICATION_XML.withCharset(StandardCharsets.UTF_8);
	/** mime type application/xml */
	public static final String XML_MIME_TYPE = ContentType.APPLICATION_XML.getMimeType();

	/**
	 * configure processor system with passed information
	 *
	 * @param configuration
	 *            configuration
	 * @param systemConfiguration
	 *            system configuration
	 * @return restconfiguration response
	 */
	public RestConfigurationResponse configuration(RestConfigurationRequest configuration, SystemConfiguration systemConfiguration);

	/**
	 * execute json data
	 *
	 * @param scripting
	 *            data to add new process
	 * @param systemConfiguration
	 *            system configuration
	 * @return restscripting response with additional information about execution
	 */
	public RestScriptingResponse execute(RestScriptingRequest scripting, SystemConfiguration systemConfiguration);

	/**
	 * export processor process
	 *
	 * @param exportData
	 *            export data
	 * @param systemConfiguration
	 *            system configuration
	 * @return restexport response with additional information about execution
	 */
	public RestExportResponse export(ExportData exportData, SystemConfiguration systemConfiguration);

	/**
	 * execute activator script.
	 *
	 * @param request
	 *            request for the execution of the activator script
	 * @param systemConfiguration
	 *            system configuration
	 * @return restactivator response with additional information about start up.
	 */
	public RestActivationResponse executeActivator(RestActivationRequest request, SystemConfiguration systemConfiguration);

	/**
	 * get type of system
	 *
	 * @return type
	 */
	public String getType();

	/**
	 * fetches system information
	 *
	 * @param systemConfiguration
	 *            system configuration
	 * @return restinforesponse with information about system
	 */
	public RestInfoResponse info(SystemConfiguration systemConfiguration);

	/**
	 * Patch an existing script.
	 *
	 * @param patching
	 *            data to patch an existing script.
	 * @param systemConfiguration
	 *            to connect to the processor system.
	 * @return ScriptPatchingResponse that contains information about success of patching.
	 */
	public RestScriptPatchingResponse patchScript(RestScriptPatchingRequest patching, SystemConfiguration systemConfiguration);

	/**
	 * Execute an statistic call.
	 *
	 * @param statistic
	 *            data with the information for the call of the statistic enactment system interface.
	 * @param configuration
	 *            System configuration to connect to the processor system.
	 * @return StatisticResponse that contains information about success of the call.
	 */
	public RestStatisticResponse statistic(RestStatisticRequest statistic, SystemConfiguration configuration);

	/**
	 * Together with the element builders, this supplies the convertToWorkflow step, which hands
	 * both collections, the exporter name and the process stream to ProcessToWorkflowConverter.
	 * Subclasses of AbstractEnactmentSystem are expected to return collections that match the
	 * exporter formats their export0 accepts.
	 */
	public abstract EventBuilderCollection getEventBuilderCollection();

	/**
	 * Unlike the event builders, this may fail with IOException. convertToWorkflow does not catch
	 * it, so inside export0 it reaches the export wrapper and becomes a PROCESSOR_UNEXPECTED
	 * response.
	 */
	public abstract ElementBuilderCollection getElementBuilderCollection() throws IOException;
}
