/*
 * Checks that the singleton factory maps "jira" to a JiraSystem and rejects an unknown type with
 * EnactmentException.
 */
package de.welvenor.enactment.system;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class EnactmentSystemFactoryTest {

  @Test
  void findsSystemsByType() {
    final EnactmentSystemFactory factory = EnactmentSystemFactory.getInstance();
    assertInstanceOf(JiraSystem.class, factory.createEnactmentSystem("jira"));
    assertThrows(EnactmentException.class, () -> factory.createEnactmentSystem("unknown"));
  }
}
