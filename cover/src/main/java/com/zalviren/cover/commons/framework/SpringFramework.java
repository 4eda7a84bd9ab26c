/*
 * Keeps the fully qualified names of Spring types, annotations and marker classes that other code
 * looks for, all under one package prefix. CANONICAL holds the real org.springframework names
 * exactly as the field initializers write them. forPrefix builds another instance whose
 * constructor walks the object's declared fields by reflection. That constructor moves each
 * ClassName package, and each String that starts with the canonical prefix and a dot, under the
 * new prefix. Every name is then read through a getter, so one instance answers consistently for
 * the prefix it was built with.
 */
package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;

import java.lang.reflect.Field;

import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Class records essential information about the Spring framework we are testing. E.g. annotation
 * classes. This class also records the package prefix.
 */
public class SpringFramework {
  /**
   * Built by the no-arg constructor, so its fields keep their initializer values and its prefix
   * stays org.springframework. The prefixing constructor reads this field, so it cannot run during
   * static initialization before this line.
   */
  public static final SpringFramework CANONICAL = new SpringFramework();

  // for testing
  @TestOnly
  public static SpringFramework forTesting() {
    // Every name whose package starts with "org.springframework" is moved under this package. For
    // example, "org.springframework.test.web.servlet" becomes
    // "com.zalviren.cover.framework.spring.annotation.test.web.servlet".
    return forPrefix("com.zalviren.cover.framework.spring.annotation");
  }

  /**
   * Every field of type ClassName is rewritten by the prefixing constructor purely because of its
   * type. A new ClassName field added anywhere in this class therefore follows a custom prefix
   * with no other change, provided its package contains the canonical prefix text for the replace
   * to act on.
   */
  private ClassName atMockMvc =
      new ClassName("org.springframework.test.web.servlet", "MockMvc");
  private ClassName atSpringApplication =
      new ClassName("org.springframework.boot", "SpringApplication");
  private ClassName atMockHttpServletRequestBuilder = new ClassName(
      "org.springframework.test.web.servlet.request", "MockHttpServletRequestBuilder");

  private ClassName atSpringRunner =
      new ClassName("org.springframework.test.context.junit4", "SpringJUnit4ClassRunner");
  private ClassName atSpringRepositoryClass =
      new ClassName("org.springframework.data.repository", "Repository");
  private ClassName atNestedServletException =
      new ClassName("org.springframework.web.util", "NestedServletException");
  private ClassName atSpringBootConfiguration =
      new ClassName("org.springframework.boot", "SpringBootConfiguration");
  private ClassName atSpringBootApplication =
      new ClassName("org.springframework.boot.autoconfigure", "SpringBootApplication");
  private ClassName atSpringBootTest =
      new ClassName("org.springframework.boot.test.context", "SpringBootTest");
  private ClassName atSpringProfile =
      new ClassName("org.springframework.context.annotation", "Profile");
  private ClassName atWebMvcTest =
      new ClassName("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest");
  private ClassName atMockBean =
      new ClassName("org.springframework.boot.test.mock.mockito", "MockBean");
  private ClassName atBean =
      new ClassName("org.springframework.context.annotation", "Bean");
  private ClassName atAliasFor =
      new ClassName("org.springframework.core.annotation", "AliasFor");
  private ClassName atAutowired =
      new ClassName("org.springframework.beans.factory.annotation", "Autowired");
  private ClassName atValue =
      new ClassName("org.springframework.beans.factory.annotation", "Value");
  private ClassName atQualifier =
      new ClassName("org.springframework.beans.factory.annotation", "Qualifier");
  private ClassName atBeanWrapperImpl =
      new ClassName("org.springframework.beans", "BeanWrapperImpl");
  private ClassName atCachedIntrospectionResults =
      new ClassName("org.springframework.beans", "CachedIntrospectionResults");
  private ClassName atAutoConfigureMockMvc =
      new ClassName("org.springframework.boot.test.autoconfigure.web.servlet", "AutoConfigureMockMvc");
  private ClassName atContextConfiguration =
      new ClassName("org.springframework.test.context", "ContextConfiguration");
  private ClassName atDirtiesContext =
      new ClassName("org.springframework.test.annotation", "DirtiesContext");
  private ClassName atTransactional =
      new ClassName("org.springframework.transaction.annotation", "Transactional");
  private ClassName atSpringExtension =
      new ClassName("org.springframework.test.context.junit.jupiter", "SpringExtension");
  private ClassName atInitBinder =
      new ClassName("org.springframework.web.bind.annotation", "InitBinder");
  private ClassName atController =
      new ClassName("org.springframework.stereotype", "Controller");
  private ClassName atComponent =
      new ClassName("org.springframework.stereotype", "Component");
  private ClassName atService =
      new ClassName("org.springframework.stereotype", "Service");
  private ClassName atRepository =
      new ClassName("org.springframework.stereotype", "Repository");
  private ClassName atRestController =
      new ClassName("org.springframework.web.bind.annotation", "RestController");
  private ClassName atDataJpaTest =
      new ClassName("org.springframework.boot.test.autoconfigure.orm.jpa", "DataJpaTest");
  private ClassName atEntityScan =
      new ClassName("org.springframework.boot.autoconfigure.domain", "EntityScan");
  private ClassName atEnableAutoConfiguration =
      new ClassName("org.springframework.boot.autoconfigure", "EnableAutoConfiguration");
  private ClassName atEnableConfigurationProperties =
      new ClassName("org.springframework.boot.context.properties", "EnableConfigurationProperties");
  private ClassName atPropertySource =
      new ClassName("org.springframework.context.annotation", "PropertySource");
  private ClassName atTestPropertySource =
      new ClassName("org.springframework.test.context", "TestPropertySource");
  private ClassName atNoRepositoryBean =
      new ClassName("org.springframework.data.repository", "NoRepositoryBean");
  private ClassName atActiveProfiles =
      new ClassName("org.springframework.test.context", "ActiveProfiles");
  private ClassName atValidator =
      new ClassName("org.springframework.validation", "Validator");
  private ClassName atValidated =
      new ClassName("org.springframework.validation.annotation", "Validated");
  private ClassName atConfiguration =
      new ClassName("org.springframework.context.annotation", "Configuration");
  private ClassName atConfigurationProperties =
      new ClassName("org.springframework.boot.context.properties", "ConfigurationProperties");
  /**
   * The nested type is given as WebProperties.Resources with a dot, while the Reactor constants
   * use the binary $ form. The prefixing constructor copies this simple name unchanged and only
   * touches the package.
   */
  private ClassName atWebPropertiesResources =
      new ClassName("org.springframework.boot.autoconfigure.web", "WebProperties.Resources");
  private ClassName atWebAppConfiguration =
      new ClassName("org.springframework.test.context.web", "WebAppConfiguration");
  private ClassName atSpringServletContextAware =
      new ClassName("org.springframework.web.context", "ServletContextAware");
  private ClassName atApplicationContext =
      new ClassName("org.springframework.context", "ApplicationContext");
  private ClassName atObjectPostProcessor =
      new ClassName("org.springframework.security.config.annotation", "ObjectPostProcessor");
  private ClassName atDeleteMapping =
      new ClassName("org.springframework.web.bind.annotation", "DeleteMapping");
  private ClassName atGetMapping =
      new ClassName("org.springframework.web.bind.annotation", "GetMapping");
  private ClassName atPatchMapping =
      new ClassName("org.springframework.web.bind.annotation", "PatchMapping");
  private ClassName atPostMapping =
      new ClassName("org.springframework.web.bind.annotation", "PostMapping");
  private ClassName atPutMapping =
      new ClassName("org.springframework.web.bind.annotation", "PutMapping");
  private ClassName atRequestMapping =
      new ClassName("org.springframework.web.bind.annotation", "RequestMapping");
  private ClassName atWebFluxTest =
      new ClassName("org.springframework.boot.test.autoconfigure.web.reactive", "WebFluxTest");

  private ClassName atDisabledInAotMode =
      new ClassName("org.springframework.test.context.aot", "DisabledInAotMode");

  /**
   * These ClassName fields lack the at prefix in their names but are rewritten the same way, since
   * the constructor matches on type, not on name.
   */
  private ClassName configFileApplicationContextInitializer =
      new ClassName("org.springframework.boot.test.context", "ConfigFileApplicationContextInitializer");

  private ClassName configDataApplicationContextInitializer =
      new ClassName("org.springframework.boot.test.context", "ConfigDataApplicationContextInitializer");

  private ClassName testNGSpringBaseClass =
      new ClassName("org.springframework.test.context.testng", "AbstractTestNGSpringContextTests");

  private ClassName testNGSpringTransactionBaseClass =
      new ClassName(
          "org.springframework.test.context.testng",
          "AbstractTransactionalTestNGSpringContextTests");

  /**
   * Marker names are kept as fully qualified Strings, not ClassName. The constructor rewrites a
   * String only if it starts with the canonical prefix plus a dot. So
   * org.springframework.core.SpringVersion under prefix x.y becomes x.y.core.SpringVersion, while
   * a String outside that package is left as is.
   */
  private String classnameIndicatingSpringCore =
      "org.springframework.core.SpringVersion";
  private String classnameIndicatingSpringCore5 =
      "org.springframework.core.ReactiveAdapter";
  private String classnameIndicatingSpringTest =
      "org.springframework.test.web.servlet.MockMvc";
  private String classnameIndicatingSpringBoot =
      "org.springframework.boot.SpringApplication";
  private String classnameIndicatingSpringBoot2 =
      "org.springframework.boot.system.ApplicationHome";
  private String classnameIndicatingSpringBootTest =
      "org.springframework.boot.test.context.SpringBootTest";
  /**
   * Equal to the canonical root but without the trailing dot, so the String check in the prefixing
   * constructor never matches it. That constructor assigns the new prefix itself after the loop.
   */
  private String prefix = "org.springframework";

  /**
   * Does no rewriting, so every field keeps the org.springframework value from its initializer.
   */
  protected SpringFramework() {
    // Used for the canonical instance.
  }

  /**
   * Field initializers have already run when this body starts, so each field read below holds its
   * canonical value. A null prefix makes String.replace throw a NullPointerException at the first
   * field it rewrites.
   */
  protected SpringFramework(String prefix) {
    // The trailing dot stops a String such as org.springframeworkX from matching, and it also
    // leaves the bare prefix field itself out of the loop.
    String canonicalPrefixDot = CANONICAL.getPackagePrefix() + ".";
    try {
      // Fields come from the runtime class through ClassUtils. Any field whose value is neither a
      // matching String nor a ClassName, such as a SpringFramework value or a String outside the
      // canonical package, is left untouched.
      for (Field fld : ClassUtils.getDeclaredFields(getClass())) {
        Object value = fld.get(this);
        if (value instanceof String && value.toString().startsWith(canonicalPrefixDot)) {
          // String.replace swaps every occurrence of the canonical prefix, not only the leading
          // one; with prefix x.y, org.springframework.boot.SpringApplication becomes
          // x.y.boot.SpringApplication.
          fld.set(this, ((String) value).replace(CANONICAL.getPackagePrefix(), prefix));
        } else if (value instanceof ClassName) {
          // A new ClassName is built rather than changed in place, keeping the simple class name
          // and replacing the canonical text in the package. There is no dot check here, so
          // org.springframework.boot becomes x.y.boot, and a package equal to the bare prefix
          // would become x.y.
          fld.set(this,
              new ClassName(
                  ((ClassName) value).getPackageName().replace(CANONICAL.getPackagePrefix(), prefix),
                  ((ClassName) value).getClassName()));
        }
      }
    } catch (IllegalAccessException e) {
      // Reflection access failures are rethrown unchecked, so forPrefix declares no checked
      // exception, and a failure yields no instance.
      throw new RuntimeException(e);
    }
    // Set after the loop, which never touched this field; until this line, getPackagePrefix on
    // this instance still returns the canonical root.
    this.prefix = prefix;
  }

  /**
   * Builds a fresh instance on each call with no caching, so two calls with the same prefix give
   * separate objects holding equal names. Passing the canonical prefix yields copies of the real
   * names.
   */
  @VisibleForTesting
  public static SpringFramework forPrefix(String prefix) {
    return new SpringFramework(prefix);
  }

  /**
   * Returns the root without a trailing dot; callers that match packages beneath it must add the
   * dot, as the constructor does.
   */
  public String getPackagePrefix() {
    return prefix;
  }

  public ClassName getMockMvc() {
    return atMockMvc;
  }

  public ClassName getSpringApplication() {
    return atSpringApplication;
  }

  public ClassName getMockHttpServletRequestBuilder() {
    return atMockHttpServletRequestBuilder;
  }

  public ClassName getSpringRunner() {
    return atSpringRunner;
  }

  public ClassName getSpringRepositoryClass() {
    return atSpringRepositoryClass;
  }

  public ClassName getNestedServletException() {
    return atNestedServletException;
  }

  public ClassName getDisabledInAotMode() {
    return atDisabledInAotMode;
  }

  public ClassName getSpringBootConfiguration() {
    return atSpringBootConfiguration;
  }

  public ClassName getSpringBootApplication() {
    return atSpringBootApplication;
  }

  public ClassName getSpringBootTest() {
    return atSpringBootTest;
  }

  public ClassName getSpringProfile() {
    return atSpringProfile;
  }

  public ClassName getWebMvcTest() {
    return atWebMvcTest;
  }

  public ClassName getMockBean() {
    return atMockBean;
  }

  /**
   * Returns the Bean annotation's name, not a bean.
   */
  public ClassName getBean() {
    return atBean;
  }

  public ClassName getAliasFor() {
    return atAliasFor;
  }

  public ClassName getAutowired() {
    return atAutowired;
  }

  /**
   * Returns the name of the Value annotation, not a value held by this object.
   */
  public ClassName getValue() {
    return atValue;
  }

  public ClassName getQualifier() {
    return atQualifier;
  }

  public ClassName getBeanWrapperImpl() {
    return atBeanWrapperImpl;
  }

  public ClassName getCachedIntrospectionResults() {
    return atCachedIntrospectionResults;
  }

  public ClassName getAutoConfigureMockMvc() {
    return atAutoConfigureMockMvc;
  }

  public ClassName getContextConfiguration() {
    return atContextConfiguration;
  }

  public ClassName getDirtiesContext() {
    return atDirtiesContext;
  }

  public ClassName getTransactional() {
    return atTransactional;
  }

  public ClassName getSpringExtension() {
    return atSpringExtension;
  }

  public ClassName getInitBinder() {
    return atInitBinder;
  }

  public ClassName getController() {
    return atController;
  }

  public ClassName getComponent() {
    return atComponent;
  }

  public ClassName getService() {
    return atService;
  }

  public ClassName getRepository() {
    return atRepository;
  }

  public ClassName getRestController() {
    return atRestController;
  }

  public ClassName getDataJpaTest() {
    return atDataJpaTest;
  }

  public ClassName getEntityScan() {
    return atEntityScan;
  }

  public ClassName getEnableAutoConfiguration() {
    return atEnableAutoConfiguration;
  }

  public ClassName getEnableConfigurationProperties() {
    return atEnableConfigurationProperties;
  }

  public ClassName getPropertySource() {
    return atPropertySource;
  }

  public ClassName getTestPropertySource() {
    return atTestPropertySource;
  }

  public ClassName getNoRepositoryBean() {
    return atNoRepositoryBean;
  }

  public ClassName getActiveProfiles() {
    return atActiveProfiles;
  }

  public ClassName getValidator() {
    return atValidator;
  }

  public ClassName getValidated() {
    return atValidated;
  }

  public ClassName getConfiguration() {
    return atConfiguration;
  }

  public ClassName getConfigurationProperties() {
    return atConfigurationProperties;
  }

  /**
   * Unlike the other getters, this one keeps the at in its name; it returns the ClassName whose
   * simple name is WebProperties.Resources.
   */
  public ClassName getAtWebPropertiesResources() {
    return atWebPropertiesResources;
  }

  public ClassName getWebAppConfiguration() {
    return atWebAppConfiguration;
  }

  public ClassName getSpringServletContextAware() {
    return atSpringServletContextAware;
  }

  public ClassName getApplicationContext() {
    return atApplicationContext;
  }

  public ClassName getObjectPostProcessor() {
    return atObjectPostProcessor;
  }

  public ClassName getDeleteMapping() {
    return atDeleteMapping;
  }

  public ClassName getGetMapping() {
    return atGetMapping;
  }

  public ClassName getPatchMapping() {
    return atPatchMapping;
  }

  public ClassName getPostMapping() {
    return atPostMapping;
  }

  public ClassName getPutMapping() {
    return atPutMapping;
  }

  public ClassName getRequestMapping() {
    return atRequestMapping;
  }

  /**
   * The marker getters return plain fully qualified Strings. All six start with the canonical
   * prefix and a dot, so under a custom prefix each comes back with that prefix in place of
   * org.springframework.
   */
  public String getClassnameIndicatingSpringCore() {
    return classnameIndicatingSpringCore;
  }

  public String getClassnameIndicatingSpringCore5() {
    return classnameIndicatingSpringCore5;
  }

  public String getClassnameIndicatingSpringTest() {
    return classnameIndicatingSpringTest;
  }

  public String getClassnameIndicatingSpringBoot() {
    return classnameIndicatingSpringBoot;
  }

  public String getClassnameIndicatingSpringBoot2() {
    return classnameIndicatingSpringBoot2;
  }

  public String getClassnameIndicatingSpringBootTest() {
    return classnameIndicatingSpringBootTest;
  }

  public ClassName getConfigFileApplicationContextInitializer() {
    return configFileApplicationContextInitializer;
  }

  public ClassName getConfigDataApplicationContextInitializer() {
    return configDataApplicationContextInitializer;
  }

  public ClassName getTestNGSpringBaseClass() {
    return testNGSpringBaseClass;
  }

  public ClassName getTestNGSpringTransactionBaseClass() {
    return testNGSpringTransactionBaseClass;
  }

  /**
   * Field order has no effect on the rewrite, since each field is handled on its own, so
   * declarations and getters can sit anywhere in the class.
   */
  public ClassName getWebFluxTest() {
    return atWebFluxTest;
  }
}
