package de.welvenor.rtc.projectareaconfigurator.facade.common;

import de.welvenor.enactment.message.scripting.RestScriptPatchingRequest;
import de.welvenor.rtc.core.exception.InsufficientPermissionsException;
import de.welvenor.rtc.core.exception.NotFoundException;
import de.welvenor.rtc.core.exception.UnsupportedVersionException;

import java.io.IOException;

/**
 * The configuration service of a project area, which the RTC server hands out through
 * getService.
 */
public interface IConfigService {

	/**
	 * Replaces the code of every script named in the request within the project area.
	 *
	 * @return the number of scripts replaced
	 */
	int replaceScript(String projectAreaName, RestScriptPatchingRequest request)
			throws NotFoundException, UnsupportedVersionException, InsufficientPermissionsException, IOException;
}
