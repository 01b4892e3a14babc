package de.welvenor.processor.common.scripting;

import java.util.UUID;

/**
 * <p>
 * A script to use with scripting.
 * </p>
 */
public interface Script {

    /** a default UUID that is used when none was specified */
    UUID DEFAULT_ID = UUID.fromString ("00000000-0000-0000-0000-000000000000");

    /**
     * <p>
     * <code>getCode</code>.
     * </p>
     * 
     * @return
     */
    String getCode();

    /**
     * <p>
     * <code>getId</code>.
     * </p>
     * 
     * @return
     */
    UUID getId();

    /**
     * <p>
     * <code>getName</code>.
     * </p>
     * 
     * @return
     */
    String getName();
}
