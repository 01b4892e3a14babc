package de.welvenor.enactment.message.scripting;

/**
 * level configuration for script logging
 */
public enum Logging {

  /**
   * only normal report logging, see {@link LogEntry}
   */
  REPORT,

  /**
   * contains also log messages from the application
   */
  SYSTEM
}
