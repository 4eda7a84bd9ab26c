package com.zalviren.cover.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

/** Logging as the program configures it: the user and support logs of logback.xml. */
class LoggerFactoryTest {

  private static final Logger logger = LoggerFactory.getLogger(LoggerFactoryTest.class);

  @Test
  void configuredRunWritesUserAndSupportLogs() throws IOException {
    LoggerFactory.configure();
    PhaseTracker.setPhase(Phase.CREATING_PHASE);
    String run = UUID.randomUUID().toString();

    logger.debug("detail {}", run);
    logger.info("activated {} license_key=ABCD-EFGH-IJKL-MNOP", run);
    logger.info("{}", new ProgressEvent(20, 10, 5));
    logger.warn("failed " + run, new IllegalStateException("boom"));

    LogFiles files = LogFiles.getUserInterfaceLogFiles();
    Path logDirectory = Paths.get(System.getProperty("com.zalviren.logging.directory"));
    assertEquals(logDirectory.resolve("user.log"), files.getUserLog());
    String user = new String(Files.readAllBytes(files.getUserLog()));
    String support = new String(Files.readAllBytes(files.getSupportLog()));

    assertTrue(user.contains("[Creating] activated " + run + " license_key=XXXX-XXXX-XXXX-XXXX"), user);
    assertFalse(user.contains("detail " + run), user);
    assertTrue(user.contains("failed " + run + "\njava.lang.IllegalStateException: boom"), user);
    assertTrue(user.contains("< ... hidden frames ... >"), user);
    assertFalse(user.contains("ABCD-EFGH") || user.contains("% _"), user);

    assertTrue(support.contains("[DEBUG] [Creating][main][" + getClass().getName() + "] detail " + run), support);
    assertTrue(support.contains("at " + getClass().getName()), support);
  }
}
