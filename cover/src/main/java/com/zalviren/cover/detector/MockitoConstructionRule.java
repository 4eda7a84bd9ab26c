/*
 * Sets CONSTRUCTION_MOCKING to whether the Mockito on the selected classpath can mock
 * constructors, or to a message or exception explaining why not. When classes are listed for
 * construction mocking, it loads the selected classpath into a separate class loader. It asks
 * MockMakerProbe about the inline mock maker and construction support. When the inline mock maker
 * is missing, it picks a recommended Mockito dependency by Java major version. The class loader
 * lives only for the probe and is closed afterwards.
 */
package com.zalviren.cover.detector;

import static com.zalviren.cover.commons.configuration.CommonsDefaults.MOCKITO_INLINE_RECOMMENDED_DEPENDENCY_FOR_JDK8;
import static com.zalviren.cover.commons.configuration.CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE;
import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_MOCKITO_FRAMEWORK;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_CLASSPATH;
import static com.zalviren.cover.config.ConfigurationKeys.BUILD_SYSTEM_NAME;
import static com.zalviren.cover.config.ConfigurationKeys.CONSTRUCTION_MOCKING;
import static com.zalviren.cover.config.ConfigurationKeys.MOCK_CONSTRUCTION_CLASSES;
import static com.zalviren.cover.config.ConfigurationKeys.SELECTED_JAVA_VERSION;
import static com.zalviren.cover.messages.MessageTemplates.MISSING_MOCK_MAKER_DETAIL;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.detection.mockito.MockMakerProbe;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.MockitoConstructionMockingNotSupportedMessage;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Detects whether the Mockito on the selected classpath supports construction mocking.
 */
public class MockitoConstructionRule extends AbstractDetector {

  private static final Logger LOGGER = LoggerFactory.getLogger(MockitoConstructionRule.class);

  public MockitoConstructionRule() {
    super(builder()
        .produces(CONSTRUCTION_MOCKING)
        .requires(BUILD_SYSTEM_NAME,
            MOCK_CONSTRUCTION_CLASSES,
            SELECTED_CLASSPATH,
            SELECTED_JAVA_VERSION,
            DETECTED_MOCKITO_FRAMEWORK
        )
    );
  }

  @Override
  public final void evaluate(Facts ctx, Object reporter) {
    BuildTool buildSystem = BUILD_SYSTEM_NAME.getValue(ctx).get();

    List<?> classesToMock = MOCK_CONSTRUCTION_CLASSES.getValue(ctx).get();

    // With no classes to mock, the classpath is never inspected and construction mocking is set to
    // off.
    if (classesToMock.isEmpty()) {
      CONSTRUCTION_MOCKING.set(ctx, false);
      return;
    }

    // Load the classpath that will be used for detecting whether we have a packaged Mockito version or not.
    Classpath classpath = SELECTED_CLASSPATH.getValue(ctx).get();
    JavaVersion javaVersion = SELECTED_JAVA_VERSION.getValue(ctx).get();

    // A null parent leaves only the bootstrap loader above this one, so Mockito classes are found
    // on the selected classpath and not on this tool's own classpath. Try-with-resources closes
    // the loader on every exit.
    try (URLClassLoader urlClassLoader = new URLClassLoader(classpath.toUrls(), null)) {
      MockMakerProbe mockMakerProbe = new MockMakerProbe(urlClassLoader);

      if (!mockMakerProbe.hasInlineMockMaker()) {
        int javaMajorVersion = javaVersion.getMajorVersion();
        // A major version below 8 ends evaluation with an AssertionError instead of a stored fact.
        if (javaMajorVersion < 8) {
          throw new AssertionError("unsupported Java version " + javaVersion);
        } else {
          // Major versions 8 to 10 get the JDK 8 inline dependency, and 11 or above get the other
          // one; for example, 17 maps to MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE.
          Dependency recommendedDependency = javaMajorVersion < 11 ?
              MOCKITO_INLINE_RECOMMENDED_DEPENDENCY_FOR_JDK8
              : MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE;
          MissingDependencyMessage missingDependencyMessage =
              new MissingDependencyMessage(buildSystem,
                  Collections.singletonList(recommendedDependency))
                      .withDetail(MISSING_MOCK_MAKER_DETAIL);

          CONSTRUCTION_MOCKING.set(ctx, missingDependencyMessage);
        }
      } else if (!mockMakerProbe.supportsConstructionMocking()) {
        // The inline mock maker exists but lacks construction support, so the message carries the
        // probed Mockito version.
        CONSTRUCTION_MOCKING.set(ctx,
            new MockitoConstructionMockingNotSupportedMessage(mockMakerProbe.getMockitoVersion()));
      } else {
        CONSTRUCTION_MOCKING.set(ctx, true);
      }
    } catch (IOException e) {
      // An IOException from the try block, including one from closing the loader, becomes the
      // fact's value instead of propagating.
      CONSTRUCTION_MOCKING.set(ctx, e);
    }

  }
}
