package com.zalviren.cover.service;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ServiceProcessExitedUnsuccessfullyMessage;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** A launch in a JVM where no service has started yet; {@link ServiceLauncherIT} starts one. */
class RemoteServiceLauncherTest {
  @Test
  void aServiceThatNeverStartsFailsWithTheCauseOfItsFirstAttempt() {
    RemoteServiceLauncher<ServiceClient> launcher = RemoteServiceLauncher.create(
        new ForkedService<ServiceClient>("no.such.Main", Paths.get(System.getProperty("java.home"), "bin", "java")) {
          @Override
          public String getServiceName() {
            return "none";
          }

          @Override
          public ClientConnection<ServiceClient> createClient(PortProvider port) {
            throw new AssertionError("no process to connect to");
          }
        });
    BaseException failure = assertThrows(BaseException.class, () -> launcher.connect(null));
    assertInstanceOf(ServiceProcessExitedUnsuccessfullyMessage.class, failure.getBaseMessage());
  }
}
