/*
 * Creates Spring-backed injection contexts for tests and settles which Spring test configuration
 * to use. createContext builds a TestModel from a SpringTestConfig, creates an ApplicationContext
 * with the Spring proxy's class loader, and registers every dependency field through
 * SpringDependencyInjectionContext; it fails with one message that lists every type it could not
 * resolve. resolveAttribute first removes configuration features whose annotations cannot be
 * loaded. It then probes the XML config locations one by one with createContext until one yields a
 * bean of the target type, and for a MockBeanAttribute it runs a SpringBeanResolver and builds a
 * new attribute. SpringMockAttribute bypasses all of this in both paths.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.MissingSpringComponentMessage;
import com.zalviren.cover.message.limitation.SpringBeanLookupMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.DependencyField;
import com.zalviren.tir.DependencyInjectionFramework;
import com.zalviren.tir.InjectionAttribute;
import com.zalviren.tir.injection.DependencyInjectionContext;
import com.zalviren.tir.injection.EmptyInjectionContext;
import com.zalviren.tir.injection.lifecycle.ContextLifecycle;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.model.code.classes.ClassModel;
import com.zalviren.tir.model.code.classes.ClassModelBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Framework to be used for dependency injection, when autowiring based on spring
 * contexts.
 */
public class SpringDependencyInjectionFramework implements DependencyInjectionFramework {

  private static final Logger log = LoggerFactory.getLogger(SpringDependencyInjectionFramework.class);

  /**
   * The supplier is called at each use rather than once, so every context creation and class-load
   * check asks it again.
   */
  private final Supplier<SpringProxy> contextSupplier;
  private final Supplier<MockitoProxy> mockitoProxySupplier;
  private final SpringTypeMatcher typeMatcher;
  private final SpringTypeConfiguration configuration;
  private final MessageFormatter messageFormatter;

  public SpringDependencyInjectionFramework(Supplier<SpringProxy> contextSupplier, Supplier<MockitoProxy> mockitoProxySupplier, MessageFormatter messageFormatter) {
    typeMatcher = new SpringTypeMatcher();
    configuration = SpringTypeConfiguration.DEFAULT;
    this.contextSupplier = contextSupplier;
    this.mockitoProxySupplier = mockitoProxySupplier;
    this.messageFormatter = messageFormatter;
  }

  @Override
  public final boolean accepts(InjectionAttribute attribute) {
    return attribute instanceof SpringTestConfig
        || attribute instanceof SpringMockAttribute;
  }

  @Override
  public final DependencyInjectionContext createContext(InjectionAttribute attribute, String path, @Nullable ClassName target) {
    // Mock attributes need no Spring context and receive an empty one.
    if (attribute instanceof SpringMockAttribute) {
      return new EmptyInjectionContext();
    }
    SpringTestConfig config;
    if (attribute instanceof SpringTestConfig) {
      config = (SpringTestConfig) attribute;
    } else {
      throw new IllegalArgumentException("Attribute is not accepted by Spring DI framework");
    }

    TestModel input = config.applyTo(new TestModel(), new SpringTypeMatcher(), false);
    // An explicit target overrides whatever target the config applied to the model.
    if (target != null) {
      input.setTarget(target);
    }

    SpringProxy proxy = contextSupplier.get();
    ClassLoader classLoader = proxy.getClassLoader();
    // A proxy without a class loader cannot create contexts, so this is reported as a Spring
    // context creation failure.
    if (classLoader == null) {
      throw new BaseException(new SpringContextCreationMessage(
          "Spring proxy has not been initialized",
          new MissingSpringComponentMessage(null)));
    }

    ApplicationContext applicationContext;
    try {
      applicationContext = SpringContextCreator.createContext(proxy, input, path, classLoader);
    } catch (PropertyResolveException ex) {
      // A property that cannot be resolved is reported with the config's profiles and property
      // sources, with their path prefixes removed.
      throw new BaseException(new SpringValueLookupMessage(ex.getFieldStringRepresentation(),
          ApplicationProperties.stripPathPrefixes(config.getSpringProfiles()),
          ApplicationProperties.stripPathPrefixes(config.getPropertySources())));
    }
    ContextLifecycle lifecycle = ContextLifecycle.create(applicationContext, proxy.getIsolatedTypes(), input.getTarget());
    SpringDependencyInjectionContext result = new SpringDependencyInjectionContext(lifecycle, applicationContext);

    List<DependencyField> unresolvedDependencies = new ArrayList<>();

    // Every field is tried before the method fails, so the error lists all unresolved types at
    // once. The Mockito proxy is fetched again for each field.
    for (DependencyField dependency : input.getDependencies()) {
      Object bean = result.registerMockBean(dependency, mockitoProxySupplier.get());

      if (bean == null) {
        unresolvedDependencies.add(dependency);
      }
    }

    if (unresolvedDependencies.size() > 0) {
      List<String> javaTypes = unresolvedDependencies.stream()
          .map(field -> TypeNames.toJavaTypeName(field.getType()))
          .collect(Collectors.toList());
      throw new BaseException(new SpringBeanLookupMessage(SpringContextLoader.create(input, path).toString(), javaTypes));
    }

    return result;
  }

  public final InjectionAttribute resolveAttribute(ClassModelBuilder contextBuilder, InjectionAttribute attribute,
      Predicate<ClassModel> predicate) {
    if (attribute instanceof SpringMockAttribute) {
      return attribute;
    }

    SpringTestConfig baseConfig;
    if (attribute instanceof SpringTestConfig) {
      baseConfig = (SpringTestConfig) attribute;
    } else {
      throw new IllegalArgumentException("Spring dependency injection framework should be used with corresponding attribute");
    }
    // Adapting comes first so that the probe contexts built below do not depend on annotations the
    // test class path lacks.
    baseConfig = adaptToClassLoader(baseConfig);
    try {
      baseConfig = tryConfigLocations(baseConfig, contextBuilder, contextBuilder.getTestName());
    } catch (BaseException ex) {
      // For a MockBeanAttribute a failed probe is swallowed and baseConfig stays the adapted
      // config; for any other attribute the failure propagates.
      if (!(attribute instanceof MockBeanAttribute)) {
        throw ex;
      }
    }

    if (attribute instanceof MockBeanAttribute) {
      MockBeanAttribute mockConfig = (MockBeanAttribute) attribute;

      // The resolver fills this builder, which starts from mockConfig's contents, and the returned
      // attribute is built from the builder.
      MockBeanBuilder mockConfigCopy = new MockBeanBuilder(contextSupplier.get());
      mockConfigCopy.copyFrom(mockConfig);
      boolean springBootMode = mockConfig.getTestKind().equals(SpringTestConfig.TestKind.SPRING_BOOT_TEST_KIND);
      SpringBeanResolver resolver = new SpringBeanResolver(new SpringTypeMatcher(), contextSupplier.get(), predicate);
      // Any error the resolver reports aborts the resolution.
      Optional<BaseMessage> resolutionError = resolver.resolveWithRetries(mockConfigCopy, contextBuilder, springBootMode);
      if (resolutionError.isPresent()) {
        throw new BaseException(resolutionError.get());
      }

      return mockConfigCopy.buildAttribute(contextBuilder.getTargetType(), typeMatcher, springBootMode);
    }

    // adaptToClassLoader and tryConfigLocations modify baseConfig through its setters, and
    // baseConfig is this same object, so the returned attribute carries those changes.
    return attribute;
  }

  /**
   * Upper bound on how many config locations are probed, each of which costs a full context
   * creation.
   */
  private static int maxLocations = 15;

  /**
   * Any exception counts as not loadable, including one thrown when the proxy has no class loader
   * yet.
   */
  private boolean isClassLoadable(ClassName id) {
    try {
      contextSupplier.get().getClassLoader().loadClass(id.getClassName());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Order matters here: downgrading a repository test sets transactional to true, and the
   * following check can turn it off again if the transactional annotation cannot be loaded.
   */
  private SpringTestConfig adaptToClassLoader(SpringTestConfig config) {
    if (!isClassLoadable(configuration.entityScanAnnotation())) {
      config.setEntityScan((String) null);
    }
    if (!isClassLoadable(configuration.repositoryTestAnnotation())
        && config.getTestKind() == SpringTestConfig.TestKind.REPOSITORY_TEST_KIND) {
      config.setTestKind(SpringTestConfig.TestKind.SPRING_UNIT_TEST_KIND);
      config.setTransactional(true);
    }
    if (config.isTransactional()
        && !isClassLoadable(configuration.transactionalAnnotation())) {
      config.setTransactional(false);
    }
    return config;
  }

  private SpringTestConfig tryConfigLocations(SpringTestConfig baseConfig, ClassModelBuilder contextBuilder, String originalTestName) {
    Set<String> locations = baseConfig.getContextConfiguration().getLocations();
    // Only the first maxLocations entries, in the set's iteration order, are probed.
    List<String> locationsList = locations.stream().limit(maxLocations).collect(Collectors.toList());
    // The probe succeeds for a location when the context built from it can supply the test
    // target's type.
    Dependency connectingDummyDependency = new Dependency(contextBuilder.getTargetType(), null);
    Map<String, BaseMessage> failureReasons = new LinkedHashMap<>();
    for (String configLocation : locationsList) {
      // The config's location set is narrowed in place to a single entry, so createContext builds
      // a context from that location alone.
      locations.clear();
      locations.add(configLocation);
      try {
        DependencyInjectionContext injectionContext = this.createContext(baseConfig, originalTestName, null);
        Object result = injectionContext.resolveBean(connectingDummyDependency);
        if (result == null) {
          failureReasons.put(configLocation, new SpringBeanLookupMessage(baseConfig.toString(),
                  Collections.singletonList(connectingDummyDependency.toString())));
        } else {
          // A second probe looks for a platform transaction manager. Its absence does not fail the
          // location; it only leaves transactional unchanged.
          Dependency connectingDummyTransactionDependency = new Dependency(
                  ClassModel.of(contextSupplier.get().getIsolatedTypes().PlatformTransactionManager()),
                  null);
          result = injectionContext.resolveBean(connectingDummyTransactionDependency);
          if (result != null) {
            // A platform transaction manager in the context makes the test transactional.
            baseConfig.setTransactional(true);
          }
          // On success the location set keeps only the working location.
          return baseConfig;
        }
      } catch (BaseException e) {
        failureReasons.put(configLocation, e.getBaseMessage());
      }
    }
    // Restore the original locations.
    locations.clear();
    locations.addAll(locationsList);

    StringBuilder report = new StringBuilder(String.format("%30s | %90s%n",
            "Xml configuration location tried", "failure reason"));
    for (Map.Entry<String, BaseMessage> e : failureReasons.entrySet()) {
      String reason = messageFormatter.format(e.getValue());
      // A reason of 120 characters becomes its first 90 characters followed by "... (30 more)".
      if (reason.length() > 90) {
        reason = String.format("%s ... (%d more)", reason.substring(0, 90),
                reason.length() - 90);
      }
      report.append(String.format("%30s | %90s%n", e.getKey(), reason));
    }
    // The note is added whenever 15 or more locations failed, including when exactly 15 existed.
    if (failureReasons.size() >= maxLocations) {
      report.append("Ignoring other locations because there are more than ").append(maxLocations);
    }
    log.debug(report.toString());

    // The first recorded failure is thrown. An empty location set records no failures, so the
    // config is returned unchanged.
    Optional<BaseMessage> baseMessage = failureReasons.values().stream().findFirst();
    if (baseMessage.isPresent()) {
      throw new BaseException(baseMessage.get());
    } else {
      return baseConfig;
    }
  }

  /**
   * Gives null when no Mockito proxy is available for that class loader.
   */
  private static MockitoProxy loadMockitoProxy(ClassLoader classLoader) {
    return ProxyLoader.forClassLoader(classLoader)
        .getMockitoProxy()
        .orElse(null);
  }

  private static SpringProxy loadSpringProxy(ClassLoader classLoader) {
    return SpringProxy.create(classLoader);
  }

}
