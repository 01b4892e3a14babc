/*
 * Serves an HTTP POST that reads an XML script-patching request from the body and a project area
 * name from the query parameters, then asks the config service to replace scripts. The replacement
 * count, or a status for a known failure, is returned as an XML response. A body that cannot be
 * parsed ends the request with an error code instead.
 */
package de.welvenor.rtc.scriptreplacer.service.facade.impl;

import com.ibm.team.repository.service.TeamRawService;

import de.welvenor.enactment.message.Status;
import de.welvenor.enactment.message.scripting.RestScriptPatchingRequest;
import de.welvenor.enactment.message.scripting.RestScriptPatchingResponse;
import de.welvenor.rtc.core.exception.InsufficientPermissionsException;
import de.welvenor.rtc.core.exception.NotFoundException;
import de.welvenor.rtc.core.exception.UnsupportedVersionException;
import de.welvenor.rtc.projectareaconfigurator.facade.common.IConfigService;
import de.welvenor.rtc.facade.scriptreplacer.IScriptReplacerService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

public class ScriptReplacerService extends TeamRawService implements
		IScriptReplacerService {

	public ScriptReplacerService() {
	}

	/**
	 * Failures while writing the XML reply are only logged, so the client receives no error status
	 * for them.
	 */
	public void perform_POST(String uri, HttpServletRequest request,
		HttpServletResponse response) throws IOException {
		RestScriptPatchingResponse restResponse;
		try {
			restResponse = performReplacement(request);
			try {
				// The content type has to be set before the output stream is written, or it may no
				// longer reach the client.
				response.setContentType("application/xml");
				RestScriptPatchingResponse.write(restResponse, response.getOutputStream(), false);
			} catch (Exception e) {
				getLog().error("failed to send rest response", e);
			}
		} catch (JAXBException e) {
			// A request that can not be read is answered with 400 Bad Request and no XML body.
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}



	/**
	 * JAXBException from reading the body is passed to the caller. The domain exceptions and
	 * IOException each become a response carrying a matching status.
	 */
	private RestScriptPatchingResponse performReplacement(
			HttpServletRequest request) throws JAXBException {

		try {
			// If the parameter is absent this is null, and it is passed on unchecked.
			String projectAreaName = request.getParameter("projectAreaName");
			RestScriptPatchingRequest patchingRequest = RestScriptPatchingRequest.read(request.getInputStream());
			IConfigService configService = (IConfigService) getService(IConfigService.class);
			int replacements = configService.replaceScript(projectAreaName, patchingRequest);
			RestScriptPatchingResponse patchingResponse = new RestScriptPatchingResponse();
			// The count is the number the config service reports, so a result of 3 is sent back as
			// count 3.
			patchingResponse.setCount(replacements);
			return patchingResponse;
		} catch (NotFoundException e) {
			return new RestScriptPatchingResponse(Status.ALM_PROJECT_NOT_FOUND);
		} catch (UnsupportedVersionException e) {
			return new RestScriptPatchingResponse(Status.ALM_UNSUPPORTED_MODEL);
		} catch (InsufficientPermissionsException e) {
			return new RestScriptPatchingResponse(Status.ALM_INSUFFICIENT_PERMISSIONS);
		} catch (IOException e) {
			return new RestScriptPatchingResponse(Status.ALM_UNEXPECTED, e.getMessage());
		}
	}
}
