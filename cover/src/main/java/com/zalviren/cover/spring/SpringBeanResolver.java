/*
 * Repeatedly tries to build a Spring application context for a test subject and reacts to each
 * failure by adding what the failure names: a mock for a bean that could not be instantiated,
 * property files for an unresolved value, or mocks for missing bean types. Each attempt rebuilds
 * the configuration from the shared MockBeanBuilder, so additions from earlier attempts
 * accumulate. The loop stops on success, when an attempt adds nothing, or after 1000 attempts, and
 * then reports the last failure as a message.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.system.Cancellation;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.MissingSpringComponentMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.SpringValueLookupMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.fuzztest.shared.proxy.BeanInstantiationException;
import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.MissingBeanException;
import com.zalviren.fuzztest.shared.proxy.PropertyResolveException;
import com.zalviren.fuzztest.shared.proxy.spring.BeanSetInfo;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.model.code.classes.ClassModel;
import com.zalviren.tir.model.subject.types.TestSubject;
import com.zalviren.tir.model.subject.types.TypedTestSubject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * This class will try to resolve context currently not available, by looking for missing beans in
 * the application context. Missing beans are then mocked and added to the context. The resolver
 * will iterate until the context can be created, or no further bean or property file can be added.
 */
public class SpringBeanResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(SpringBeanResolver.class);
  private final SpringTypeMatcher classpathEntries;
  private final SpringProxy springProxy;
  /**
   * Decides which missing bean types may be mocked; types it rejects are not added.
   */
  private final Predicate<ClassModel> missingBeanFilter;

  public SpringBeanResolver(
      SpringTypeMatcher classpathEntries,
      SpringProxy springProxy,
      Predicate<ClassModel> missingBeanFilter) {
    this.classpathEntries = classpathEntries;
    this.springProxy = springProxy;
    this.missingBeanFilter = missingBeanFilter;
  }

  @CallsUserCodeUnprotected
  public final Optional<BaseMessage> resolveWithRetries(
      MockBeanBuilder mockBeanBuilder,
      TestSubject testSubject,
      boolean scanSpringFactories) {
    int attempts = 0;
    ClassLoader classLoader = springProxy.getClassLoader();
    // A null loader means the proxy was created without a ProxyLoader, as happens when Spring is
    // not on the class path.
    if (classLoader == null) {
      throw new BaseException(
          new SpringContextCreationMessage(
              "Spring proxy has not been initialized",
              new MissingSpringComponentMessage(null)));
    }
    boolean continueSolving;
    SpringContextLoader loader;
    Throwable lastError = null;
    do {
      Cancellation.check();
      // The config is built from the builder each time, so mocks and property sources added by
      // earlier failed attempts are included.
      SpringTestConfig config = mockBeanBuilder.buildAttribute(((TypedTestSubject) testSubject).getTargetType(), classpathEntries, scanSpringFactories);
      loader = SpringContextLoader.create(config.applyTo(new TestModel(), classpathEntries, scanSpringFactories), testSubject.getPackageName());
      mockBeanBuilder.copyFrom(config);
      // The proxy class loader is the thread context class loader while the context is created
      ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
      // The relaxed permissions are closed before any catch block runs, so the recovery code below
      // runs under the normal policy.
      try (UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup relaxed =
          new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
        Thread.currentThread().setContextClassLoader(classLoader);
        loader.createContext(springProxy, classLoader);
        // No exception means we found or created all the needed beans, so no error is returned
        return Optional.empty();
      } catch (BeanInstantiationException bie) {
        lastError = bie;
        Optional<Class<?>> beanClass = beanClassFromFailure(bie, classLoader);
        if (beanClass.isPresent()) {
          // Retry only if the builder reports the mock as added; an unknown bean class ends the
          // loop.
          continueSolving = mockBeanBuilder.addMockBean(beanClass.get(), null);
        } else {
          continueSolving = false;
        }
      } catch (PropertyResolveException pre) {
        lastError = pre;
        // This list of names is used only for the error message thrown when no new sources can be
        // found.
        List<String> propertiesToLookFor = ApplicationProperties.propertyFileNames(config.getSpringProfiles());
        continueSolving =
            mockBeanBuilder.addPropertySources(
                ApplicationProperties.findPropertyFiles(
                    ((TypedTestSubject) testSubject).getTargetType().toClass().getClassLoader(),
                    config.getSpringProfiles()));
        // Finding no new property files is final: the error lists the files looked for and the
        // sources already in the config.
        if (!continueSolving) {
          throw new BaseException(
              new SpringValueLookupMessage(
                  pre.getInsertionPointDescription(),
                  propertiesToLookFor,
                  config.getPropertySources()
                      .stream()
                      .map(ApplicationProperties::stripPathPrefix)
                      .collect(Collectors.toList())));
        }
        continueSolving = true;
      } catch (MissingBeanException mbe) {
        lastError = mbe;
        BeanSetInfo missingBeans = mbe.getMissingBeans();
        Predicate<ClassModel> beanFilter =
            missingBeanFilter;
        continueSolving = false;
        // Property files are added first only when the config has none yet and some missing type
        // has an injection point. The retry is then forced even if no file was found.
        if (config.getPropertySources().isEmpty()
            && missingBeans.getBeanTypes().stream().anyMatch(SpringReflection::hasInjectionPoint)) {
          // If we couldn't find any property source files add them and then try again
          mockBeanBuilder.addPropertySources(
              ApplicationProperties.findPropertyFiles(
                  ((TypedTestSubject) testSubject).getTargetType().toClass().getClassLoader(),
                  config.getSpringProfiles()));
          continueSolving = true;
        }
        // addMatchingTypes is on the left of the OR, so it runs even when a retry is already
        // forced.
        continueSolving =
            mockBeanBuilder.addMatchingTypes(
                    t -> beanFilter.test(t),
                    missingBeans.getBeanTypes())
                || continueSolving;
        // Beans known only by name have no type to mock, so they are logged and skipped.
        if (!missingBeans.getNameOnlyBeans().isEmpty()) {
          LOGGER.debug(
              "Beans of unknown type can't be resolved: "
                  + missingBeans.getNameOnlyBeans().stream().collect(Collectors.joining(", ")));
        }
      } catch (LibraryLinkageException | IllegalStateException e) {
        lastError = e;
        continueSolving = false;
      } finally {
        Thread.currentThread().setContextClassLoader(originalLoader);
      }
    } while (continueSolving && ++attempts < 1000);
    // The loader of the last attempt names the failing configuration. A missing-bean failure lists
    // the missing type names instead of wrapping the exception.
    if (lastError instanceof MissingBeanException) {
      return Optional.of(SpringContextCreator.missingBeanMessage(loader, (MissingBeanException) lastError));
    }
    return Optional.of(new SpringContextCreationMessage(Objects.toString(loader.toString()), lastError));
  }

  /**
   * Returns the bean type from the passed exception.
   *
   * @param beanInstantiationException the exception
   */
  private static Optional<Class<?>> beanClassFromFailure(
      BeanInstantiationException beanInstantiationException, ClassLoader classLoader) {
    // A bean class carried by the exception is used directly; otherwise the bean's type is
    // recovered from the configuration class that declared it.
    Class<?> beanClass = beanInstantiationException.getBeanClass();
    if (beanClass != null) {
      return java.util.Optional.of(beanClass);
    }
    String typeFromExceptionFileName = beanInstantiationException.getResource();
    if (typeFromExceptionFileName == null) {
      return Optional.empty();
    }
    // For example, a resource of com/example/AppConfig.class becomes com.example.AppConfig.
    String classPath =
        typeFromExceptionFileName
            .replace(".class", "")
            .replace('/', '.');
    try {
      SpringBeanMethods beanMethods =
          SpringBeanMethods.scan(
              classLoader.loadClass(classPath), SpringTypeConfiguration.DEFAULT);
      // Bean methods are keyed by method name, so this finds a type only when the bean name equals
      // the method's name; otherwise the result is empty.
      return Optional.ofNullable(beanMethods.beanMethodReturnTypes.get(beanInstantiationException.getBeanName()));
    } catch (ClassNotFoundException cnfe) {
      return Optional.empty();
    }
  }
}
