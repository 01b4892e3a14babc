package de.welvenor.rtc.facade.scriptreplacer;

/**
 * Marks the script replacer service. The RTC server routes the service path of this interface's
 * full name (RtcSystem.PATH_PATCH_SERVICE) to the service registered under it.
 */
public interface IScriptReplacerService {
}
