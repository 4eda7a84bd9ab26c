/*
 * Decides whether static mocking can be used, based on the classes marked for static mocking and
 * the Mockito setup found on the selected classpath. An empty list sets the fact to false without
 * probing. Otherwise a probe runs three checks in order: Mockito present, static mocking
 * supported, inline mock maker configured. The first check that fails records its own failure
 * message, and only when all pass is the fact true.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.*;
import static com.zalviren.cover.config.ConfigurationKeys.*;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.MockitoInlineMockMakerNotConfiguredMessage;
import com.zalviren.cover.message.environment.MockitoNotInstalledMessage;
import com.zalviren.cover.message.environment.MockitoStaticMockingNotSupportedMessage;
import com.zalviren.cover.detection.mockito.MockMakerProbe;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.List;

import org.slf4j.Logger;

/**
 * Detects if Mockito is installed correctly, and if it supports static mocking
 */
public class MockitoDetector2 extends DetectorBase {

  private static final Logger LOG = LoggerFactory.getLogger(MockitoDetector2.class);

  public MockitoDetector2() {
    super(builder().provides(STATIC_MOCKING).requires(MOCK_STATIC_CLASSES, SELECTED_CLASSPATH));
  }

  @Override
  public final void execute(final Facts context, final Object listener) {
    final List<String> mockStaticClasses = MOCK_STATIC_CLASSES.value(context).get();

    // Nothing to mock
    if (mockStaticClasses.isEmpty()) {
      STATIC_MOCKING.set(context, false);
      return;
    }

    // Probe the mock maker through an isolated class loader on the selected classpath
    final Classpath classpath = SELECTED_CLASSPATH.value(context).get();
    // The null parent means only bootstrap classes come from outside the selected classpath, so
    // the probe sees that classpath's Mockito, not the one this tool runs with. An IOException,
    // which closing the loader may throw, is stored as an error on the fact.
    try (var classloader = new URLClassLoader(classpath.toUrls(), null)) {
      MockMakerProbe mockMakerProbe = new MockMakerProbe(classloader);

      if (!mockMakerProbe.isMockitoInstalled()) {
        STATIC_MOCKING
          .setFailure(context, new MockitoNotInstalledMessage());
      } else if (!mockMakerProbe.supportsStaticMocking()) {
        STATIC_MOCKING
          .setFailure(context, new MockitoStaticMockingNotSupportedMessage(mockMakerProbe.getMockitoVersion()));
      } else if (!mockMakerProbe.isInlineMockMakerConfigured()) {
        STATIC_MOCKING
          .setFailure(context, new MockitoInlineMockMakerNotConfiguredMessage());
      } else {
        STATIC_MOCKING.set(context, true);
      }
    } catch (IOException ex) {
      STATIC_MOCKING.setError(context, ex);
    }
  }
}
