package de.welvenor.processor.common.scripting;

/**
 * <p>
 * <code>Logging</code>.
 * </p>
 */
public enum Logging {

    /** only the information for reporting is logged */
    REPORT,
    /** includes {@link #REPORT} and in addition logs system information */
    SYSTEM;
}
