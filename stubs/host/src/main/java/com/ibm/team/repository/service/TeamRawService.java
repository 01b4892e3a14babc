/*
 * Stand-in for the RTC server's class of this name, which is outside this project: rtc-service's
 * ScriptReplacerService extends it and is compiled against this one (scope provided). It holds
 * only the members that service calls, plus addService, through which the host program hands in
 * the services that getService answers.
 */
package com.ibm.team.repository.service;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TeamRawService {

  /**
   * The log a service writes its failures to.
   */
  public interface Log {
    void error(String message, Throwable cause);
  }

  private final Map<Class<?>, Object> services = new HashMap<>();

  private final Log log = (message, cause) -> Logger.getLogger(getClass().getName()).log(Level.SEVERE, message, cause);

  /**
   * Registers the service that getService answers for the given interface.
   */
  public <T> void addService(Class<T> serviceInterface, T service) {
    services.put(serviceInterface, service);
  }

  public Log getLog() {
    return log;
  }

  /**
   * @return the service the host registered for the interface, or null when there is none
   */
  public Object getService(Class<?> serviceInterface) {
    return services.get(serviceInterface);
  }
}
