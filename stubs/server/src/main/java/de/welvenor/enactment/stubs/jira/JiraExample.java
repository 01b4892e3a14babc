package de.welvenor.enactment.stubs.jira;

import de.welvenor.enactment.message.info.RestInfoResponse;
import de.welvenor.enactment.system.EnactmentSystem;
import de.welvenor.enactment.system.EnactmentSystemFactory;
import de.welvenor.enactment.system.SystemConfiguration;

import java.net.URI;

/**
 * Example of the library's use, run against the Jira stand-in by the command in README.md with the
 * arguments PORT USER PASSWORD: asks the system for its info and prints the status.
 */
public final class JiraExample {

  public static void main(final String[] args) {
    final SystemConfiguration configuration = new SystemConfiguration();
    configuration.setBaseUri(URI.create("http://localhost:" + args[0] + "/"));
    configuration.setUsername(args[1]);
    configuration.setPassword(args[2]);
    final EnactmentSystem jira = EnactmentSystemFactory.getInstance().createEnactmentSystem("jira");
    final RestInfoResponse info = jira.info(configuration);
    System.out.println(info.getStatus() + " " + info.getPluginVersion());
  }

  private JiraExample() {
  }
}
