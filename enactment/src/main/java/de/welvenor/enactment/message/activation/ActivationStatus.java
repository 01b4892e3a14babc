/*
 * Outcome values of an activation, used on responses and on individual result details.
 */
package de.welvenor.enactment.message.activation;

public enum ActivationStatus {
    SUCCESS, WARNINGS, FAILURE
}
