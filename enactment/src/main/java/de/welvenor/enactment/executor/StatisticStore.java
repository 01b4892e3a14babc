/*
 * Declares one callback that records a use of a script, given its ID.
 */
package de.welvenor.enactment.executor;

public interface StatisticStore {

    void registerUsage(String scriptId);

}
