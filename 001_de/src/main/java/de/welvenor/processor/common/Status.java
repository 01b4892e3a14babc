/*
 * Outcome codes for REST responses, grouped by the system they come from; OK alone counts as
 * success in AbstractRestResponse.
 */
package de.welvenor.processor.common;

public enum Status {

    JIRA_INSUFFICIENT_PERMISSIONS,

    JIRA_PROJECT_NOT_FOUND,

    JIRA_UNEXPECTED,

    OK,

    PROCESSOR_AUTHORIZATION_ERROR,

    PROCESSOR_SERVICE_NOT_FOUND,

    PROCESSOR_SYSTEM_NOT_FOUND,

    PROCESSOR_UNEXPECTED,

    RTC_INSUFFICIENT_PERMISSIONS,

    RTC_PROJECT_AREA_NOT_FOUND,

    RTC_UNEXPECTED,

    RTC_UNSUPPORTED_MODEL
}
