/*
 * Decides whether the Mockito inline mock maker can be loaded from the selected classpath and
 * records the outcome on the inline-mock-maker fact. The check runs in a separate class loader
 * built only from the classpath URLs. When the mock maker is absent, the fact gets a
 * missing-dependency error. That error names the build system and one recommended dependency,
 * chosen by the selected Java version.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.detector.MockitoConstructionRule;
import com.zalviren.cover.messages.MessageTemplates;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.detection.mockito.MockMakerProbe;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Optional;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * Detects if the Mockito inline mock maker is present. If not, it requests the missing dependency
 * using the version recommended for the selected Java version.
 */
public final class MockitoDetector extends DetectorBase {

  private static final Logger logger = LoggerFactory.getLogger(MockitoConstructionRule.class);

  public MockitoDetector() {
    super(
        description()
            .produces(ConfigurationKeys.INLINE_MOCK_MAKER)
            .optionallyConsumes(ConfigurationKeys.SELECTED_JAVA_VERSION)
            .consumes(
                CommonsFacts.SELECTED_CLASSPATH,
                ConfigurationKeys.BUILD_SYSTEM_NAME,
                CommonsFacts.DETECTED_ANDROID_MANIFEST));
  }

  @VisibleForTesting
  private static boolean isMockitoAvailable(Classpath classpath) throws IOException {
    // With a null parent, only the classpath URLs and the bootstrap classes are visible to this
    // loader. The try-with-resources closes the loader once the probe has answered.
    try (URLClassLoader classLoader = new URLClassLoader(classpath.toUrls(), null)) {
      MockMakerProbe mockMakerProbe = new MockMakerProbe(classLoader);
      return mockMakerProbe.hasInlineMockMaker(classLoader);
    }
  }

  @Override
  public final void detect(Facts factContext, Object progressListener) {
    ProgressListener listener = (ProgressListener) progressListener;
    BuildTool buildSystemType = ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(factContext).get();
    Classpath classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(factContext).get();

    // The Java version is optional: it is read only when the fact is present and is otherwise left
    // empty.
    Optional<JavaVersion> javaVersionOptional =
        ConfigurationKeys.SELECTED_JAVA_VERSION.get(factContext).isPresent()
            ? ConfigurationKeys.SELECTED_JAVA_VERSION.getValue(factContext)
            : Optional.empty();

    try {
      if (isMockitoAvailable(classpath)) {
        ConfigurationKeys.INLINE_MOCK_MAKER.setValue(factContext, true);
      } else {
        Dependency coordinate;
        // Below Java 11 the JDK 8 inline artifact is suggested. For example, major version 8 picks
        // it, while 11, 17 or an unknown version pick the artifact for Java 11 and above.
        if (javaVersionOptional.isPresent() && javaVersionOptional.get().majorVersion() < 11) {
          coordinate = CommonsDefaults.MOCKITO_INLINE_RECOMMENDED_DEPENDENCY_FOR_JDK8;
        } else {
          coordinate = CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE;
        }
        MissingDependencyMessage message =
            new MissingDependencyMessage(buildSystemType, Collections.singletonList(coordinate))
                .withDetail(MessageTemplates.MOCK_MAKER_DETAIL);
        ConfigurationKeys.INLINE_MOCK_MAKER.setErrorMessage(factContext, message);
      }
    } catch (IOException ioException) {
      // An IOException from building, probing or closing the class loader becomes the fact's error
      // instead of propagating.
      ConfigurationKeys.INLINE_MOCK_MAKER.setError(factContext, ioException);
    }
  }
}
