/*
 * Holds one shared catalogue of Spring framework type names, each a ClassName built from a package
 * and a simple name. It covers stereotypes, dependency-injection and web-mapping annotations, Boot
 * auto-configuration, and test-support types for JUnit 4, JUnit 5 and TestNG. Access goes through
 * the static instance and its final getters, which hand back the objects built at field
 * initialization. Every instance field is private and assigned only in its initializer, so each
 * getter returns the same reference on every call. A few names are kept as plain dotted Strings
 * instead of ClassName values.
 */
package com.zalviren.cover.commons.frameworks;

import com.zalviren.cover.commons.reflect.ClassName;

public final class SpringTypes {
  /**
   * The class is final, so this protected constructor is reachable only from this class and its
   * package, and code elsewhere goes through the shared instance.
   */
  protected SpringTypes() {}

  /**
   * This single shared object is built during class initialization. Because the constructor body
   * is empty, its fields hold their initializer values as soon as construction returns.
   */
  public static final SpringTypes instance = new SpringTypes();

  /**
   * Dotted root prefix shared by every package named in this class; it is a String, not a
   * ClassName, and has no class part.
   */
  private String springPackage = "org.springframework";

  private ClassName mockMvc = new ClassName("org.springframework.test.web.servlet", "MockMvc");

  private ClassName springApplication =
      new ClassName("org.springframework.boot", "SpringApplication");

  private ClassName mockHttpServletRequestBuilder =
      new ClassName(
          "org.springframework.test.web.servlet.request", "MockHttpServletRequestBuilder");

  /**
   * JUnit 4 runner, the counterpart of the JUnit 5 SpringExtension held further down.
   */
  private ClassName springJUnit4ClassRunner =
      new ClassName("org.springframework.test.context.junit4", "SpringJUnit4ClassRunner");

  /**
   * Spring Data's root repository interface, distinct from the stereotype Repository annotation
   * held further down under the field stereotypeRepository.
   */
  private ClassName dataRepository =
      new ClassName("org.springframework.data.repository", "Repository");

  private ClassName nestedServletException =
      new ClassName("org.springframework.web.util", "NestedServletException");

  private ClassName springBootConfiguration =
      new ClassName("org.springframework.boot", "SpringBootConfiguration");

  private ClassName springBootApplication =
      new ClassName("org.springframework.boot.autoconfigure", "SpringBootApplication");

  /**
   * Annotation type; springBootTestClassName further down names the same class as a dotted String.
   */
  private ClassName springBootTest =
      new ClassName("org.springframework.boot.test.context", "SpringBootTest");

  private ClassName profile = new ClassName("org.springframework.context.annotation", "Profile");

  /**
   * Slice-test annotation for the servlet stack; webFluxTest further down is its reactive
   * counterpart.
   */
  private ClassName webMvcTest =
      new ClassName("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest");

  /**
   * Spring Boot's Mockito integration annotation, from the boot test package rather than the core
   * test context package.
   */
  private ClassName mockBean =
      new ClassName("org.springframework.boot.test.mock.mockito", "MockBean");

  private ClassName bean = new ClassName("org.springframework.context.annotation", "Bean");

  /**
   * Core annotation that links annotation attributes, so that a composed annotation can stand in
   * for the one it declares aliases for.
   */
  private ClassName aliasFor = new ClassName("org.springframework.core.annotation", "AliasFor");

  private ClassName autowired =
      new ClassName("org.springframework.beans.factory.annotation", "Autowired");

  /**
   * Annotation type for property-placeholder injection; here the field name value is a plain
   * identifier and is unrelated to any literal.
   */
  private ClassName value =
      new ClassName("org.springframework.beans.factory.annotation", "Value");

  private ClassName qualifier =
      new ClassName("org.springframework.beans.factory.annotation", "Qualifier");

  /**
   * Both this and CachedIntrospectionResults, just below, live directly in
   * org.springframework.beans and concern bean property access.
   */
  private ClassName beanWrapperImpl =
      new ClassName("org.springframework.beans", "BeanWrapperImpl");

  private ClassName cachedIntrospectionResults =
      new ClassName("org.springframework.beans", "CachedIntrospectionResults");

  private ClassName autoConfigureMockMvc =
      new ClassName(
          "org.springframework.boot.test.autoconfigure.web.servlet", "AutoConfigureMockMvc");

  private ClassName contextConfiguration =
      new ClassName("org.springframework.test.context", "ContextConfiguration");

  /**
   * Test annotation that marks the application context as dirty, so that the test framework
   * rebuilds it.
   */
  private ClassName dirtiesContext = new ClassName("org.springframework.test.annotation", "DirtiesContext");

  /**
   * The transaction annotation from org.springframework.transaction.annotation, not the one from
   * the javax or jakarta transaction packages.
   */
  private ClassName transactional =
      new ClassName(
          "org.springframework.transaction.annotation",
          "Transactional");

  /**
   * JUnit 5 extension, the counterpart of the JUnit 4 runner held above.
   */
  private ClassName springExtension =
      new ClassName("org.springframework.test.context.junit.jupiter", "SpringExtension");

  private ClassName initBinder =
      new ClassName("org.springframework.web.bind.annotation", "InitBinder");

  private ClassName controller = new ClassName("org.springframework.stereotype", "Controller");

  private ClassName component = new ClassName("org.springframework.stereotype", "Component");

  private ClassName service = new ClassName("org.springframework.stereotype", "Service");

  /**
   * Same simple name as dataRepository but in another package, so the two ClassName values differ
   * only in their package; keep both when matching repository types.
   */
  private ClassName stereotypeRepository =
      new ClassName("org.springframework.stereotype", "Repository");

  /**
   * Combines Controller, held just above, with response-body handling.
   */
  private ClassName restController =
      new ClassName("org.springframework.web.bind.annotation", "RestController");

  private ClassName dataJpaTest =
      new ClassName("org.springframework.boot.test.autoconfigure.orm.jpa", "DataJpaTest");

  private ClassName entityScan =
      new ClassName("org.springframework.boot.autoconfigure.domain", "EntityScan");

  /**
   * SpringBootApplication, held above, is itself annotated with this and with
   * SpringBootConfiguration.
   */
  private ClassName enableAutoConfiguration =
      new ClassName("org.springframework.boot.autoconfigure", "EnableAutoConfiguration");

  private ClassName enableConfigurationProperties =
      new ClassName(
          "org.springframework.boot.context.properties", "EnableConfigurationProperties");

  private ClassName propertySource =
      new ClassName("org.springframework.context.annotation", "PropertySource");

  /**
   * Test-context counterpart of PropertySource just above, in another package.
   */
  private ClassName testPropertySource =
      new ClassName("org.springframework.test.context", "TestPropertySource");

  /**
   * Marks repository interfaces that Spring Data should not instantiate, such as intermediate base
   * interfaces.
   */
  private ClassName noRepositoryBean =
      new ClassName("org.springframework.data.repository", "NoRepositoryBean");

  /**
   * Test annotation that selects profiles; Profile above is the bean-side annotation in the
   * context annotation package.
   */
  private ClassName activeProfiles =
      new ClassName("org.springframework.test.context", "ActiveProfiles");

  /**
   * An interface in org.springframework.validation, unlike Validated just below, which is an
   * annotation in the validation.annotation subpackage.
   */
  private ClassName validator = new ClassName("org.springframework.validation", "Validator");

  private ClassName validated = new ClassName("org.springframework.validation.annotation", "Validated");

  /**
   * Annotation for bean-definition classes; Bean above marks the factory methods inside such
   * classes.
   */
  private ClassName configuration =
      new ClassName("org.springframework.context.annotation", "Configuration");

  private ClassName configurationProperties =
      new ClassName("org.springframework.boot.context.properties", "ConfigurationProperties");

  private ClassName webPropertiesResources =
      new ClassName("org.springframework.boot.autoconfigure.web", "WebProperties.Resources");

  private ClassName webAppConfiguration =
      new ClassName("org.springframework.test.context.web", "WebAppConfiguration");

  /**
   * A callback interface, not an annotation, in the web context package.
   */
  private ClassName servletContextAware =
      new ClassName("org.springframework.web.context", "ServletContextAware");

  private ClassName applicationContext =
      new ClassName("org.springframework.context", "ApplicationContext");

  /**
   * Spring Security type, the only field here under org.springframework.security.
   */
  private ClassName objectPostProcessor =
      new ClassName("org.springframework.security.config.annotation", "ObjectPostProcessor");

  // Spring Mapping annotations for HTTP transport methods
  private ClassName deleteMapping =
      new ClassName("org.springframework.web.bind.annotation", "DeleteMapping");
  private ClassName getMapping =
      new ClassName("org.springframework.web.bind.annotation", "GetMapping");
  private ClassName patchMapping =
      new ClassName("org.springframework.web.bind.annotation", "PatchMapping");
  private ClassName postMapping =
      new ClassName("org.springframework.web.bind.annotation", "PostMapping");
  private ClassName putMapping =
      new ClassName("org.springframework.web.bind.annotation", "PutMapping");
  /**
   * General mapping annotation; the five method-specific ones above are composed annotations that
   * are meta-annotated with it.
   */
  private ClassName requestMapping =
      new ClassName("org.springframework.web.bind.annotation", "RequestMapping");

  private ClassName webFluxTest =
      new ClassName("org.springframework.boot.test.autoconfigure.web.reactive", "WebFluxTest");

  /**
   * Test-context annotation that excludes a test class from ahead-of-time processing.
   */
  private ClassName disabledInAotMode =
      new ClassName("org.springframework.test.context.aot", "DisabledInAotMode");

  /**
   * Two application context initializers from the same package are held side by side, and each has
   * its own getter, so callers can choose one or test both.
   */
  private ClassName configFileApplicationContextInitializer =
      new ClassName("org.springframework.boot.test.context", "ConfigFileApplicationContextInitializer");

  private ClassName configDataApplicationContextInitializer =
      new ClassName("org.springframework.boot.test.context", "ConfigDataApplicationContextInitializer");

  /**
   * TestNG base classes, not annotations; the transactional one below adds transaction handling on
   * top of this one.
   */
  private ClassName abstractTestNGSpringContextTests =
      new ClassName("org.springframework.test.context.testng", "AbstractTestNGSpringContextTests");

  private ClassName abstractTransactionalTestNGSpringContextTests =
      new ClassName("org.springframework.test.context.testng", "AbstractTransactionalTestNGSpringContextTests");

  /**
   * From here on the names are dotted fully qualified Strings, not ClassName values, so they carry
   * no separate package or descriptor form.
   */
  private String springVersionClassName = "org.springframework.core.SpringVersion";

  private String reactiveAdapterClassName = "org.springframework.core.ReactiveAdapter";

  private String mockMvcClassName = "org.springframework.test.web.servlet.MockMvc";

  private String springApplicationClassName = "org.springframework.boot.SpringApplication";

  private String applicationHomeClassName = "org.springframework.boot.system.ApplicationHome";

  private String springBootTestClassName = "org.springframework.boot.test.context.SpringBootTest";

  /**
   * Returns the root prefix String, the same object on each call, since nothing in this class
   * reassigns it.
   */
  public final String getSpringPackage() {
    return springPackage;
  }

  public final ClassName getMockMvc() {
    return mockMvc;
  }

  public final ClassName getMockHttpServletRequestBuilder() {
    return mockHttpServletRequestBuilder;
  }

  public final ClassName getSpringJUnit4ClassRunner() {
    return springJUnit4ClassRunner;
  }

  public final ClassName getDataRepository() {
    return dataRepository;
  }

  public final ClassName getNestedServletException() {
    return nestedServletException;
  }

  public final ClassName getDisabledInAotMode() {
    return disabledInAotMode;
  }

  public final ClassName getSpringBootConfiguration() {
    return springBootConfiguration;
  }

  public final ClassName getSpringBootApplication() {
    return springBootApplication;
  }

  public final ClassName getSpringBootTest() {
    return springBootTest;
  }

  public final ClassName getProfile() {
    return profile;
  }

  public final ClassName getWebMvcTest() {
    return webMvcTest;
  }

  public final ClassName getMockBean() {
    return mockBean;
  }

  public final ClassName getBean() {
    return bean;
  }

  public final ClassName getAliasFor() {
    return aliasFor;
  }

  public final ClassName getAutowired() {
    return autowired;
  }

  public final ClassName getValue() {
    return value;
  }

  public final ClassName getQualifier() {
    return qualifier;
  }

  public final ClassName getBeanWrapperImpl() {
    return beanWrapperImpl;
  }

  public final ClassName getCachedIntrospectionResults() {
    return cachedIntrospectionResults;
  }

  public final ClassName getAutoConfigureMockMvc() {
    return autoConfigureMockMvc;
  }

  public final ClassName getContextConfiguration() {
    return contextConfiguration;
  }

  public final ClassName getDirtiesContext() {
    return dirtiesContext;
  }

  public final ClassName getTransactional() {
    return transactional;
  }

  public final ClassName getSpringExtension() {
    return springExtension;
  }

  public final ClassName getInitBinder() {
    return initBinder;
  }

  public final ClassName getController() {
    return controller;
  }

  public final ClassName getComponent() {
    return component;
  }

  public final ClassName getService() {
    return service;
  }

  public final ClassName getStereotypeRepository() {
    return stereotypeRepository;
  }

  public final ClassName getRestController() {
    return restController;
  }

  public final ClassName getDataJpaTest() {
    return dataJpaTest;
  }

  public final ClassName getEntityScan() {
    return entityScan;
  }

  public final ClassName getEnableAutoConfiguration() {
    return enableAutoConfiguration;
  }

  public final ClassName getEnableConfigurationProperties() {
    return enableConfigurationProperties;
  }

  public final ClassName getPropertySource() {
    return propertySource;
  }

  public final ClassName getTestPropertySource() {
    return testPropertySource;
  }

  public final ClassName getNoRepositoryBean() {
    return noRepositoryBean;
  }

  public final ClassName getActiveProfiles() {
    return activeProfiles;
  }

  public final ClassName getValidator() {
    return validator;
  }

  public final ClassName getValidated() {
    return validated;
  }

  public final ClassName getConfiguration() {
    return configuration;
  }

  public final ClassName getConfigurationProperties() {
    return configurationProperties;
  }

  public final ClassName getWebPropertiesResources() {
    return webPropertiesResources;
  }

  public final ClassName getWebAppConfiguration() {
    return webAppConfiguration;
  }

  public final ClassName getServletContextAware() {
    return servletContextAware;
  }

  public final ClassName getApplicationContext() {
    return applicationContext;
  }

  public final ClassName getObjectPostProcessor() {
    return objectPostProcessor;
  }

  /**
   * Getters for the five HTTP-method mapping annotations start here, each returning its field
   * unchanged.
   */
  public final ClassName getDeleteMapping() {
    return deleteMapping;
  }

  public final ClassName getGetMapping() {
    return getMapping;
  }

  public final ClassName getPatchMapping() {
    return patchMapping;
  }

  public final ClassName getPostMapping() {
    return postMapping;
  }

  public final ClassName getPutMapping() {
    return putMapping;
  }

  public final ClassName getRequestMapping() {
    return requestMapping;
  }

  public final ClassName getWebFluxTest() {
    return webFluxTest;
  }

  /**
   * Returns a dotted class name String; callers that need a binary or descriptor form have to
   * convert it themselves.
   */
  public final String getSpringVersionClassName() {
    return springVersionClassName;
  }

  public final String getReactiveAdapterClassName() {
    return reactiveAdapterClassName;
  }

  /**
   * Returns the ConfigFile initializer name; the next getter returns the ConfigData one from the
   * same package.
   */
  public final ClassName getConfigFileApplicationContextInitializer() {
    return configFileApplicationContextInitializer;
  }

  public final ClassName getConfigDataApplicationContextInitializer() {
    return configDataApplicationContextInitializer;
  }

  /**
   * Returns the non-transactional TestNG base class; the next getter returns its transactional
   * subclass.
   */
  public final ClassName getAbstractTestNGSpringContextTests() {
    return abstractTestNGSpringContextTests;
  }

  public final ClassName getAbstractTransactionalTestNGSpringContextTests() {
    return abstractTransactionalTestNGSpringContextTests;
  }
}
