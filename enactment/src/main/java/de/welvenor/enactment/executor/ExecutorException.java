package de.welvenor.enactment.executor;

/**
 * Thrown when an execution can not be carried out, e.g. for an unknown workflow.
 */
public class ExecutorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ExecutorException(final String message) {
    super(message);
  }
}
