package com.zalviren.cover.commons.config;

import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.reflect.ClassName;

/**
 * The Spring types and annotations by which user classes are recognised as beans, configurations,
 * repositories and injection points.
 */
public final class SpringTypeConfiguration {

  /** The names of the Spring framework itself. */
  public static final SpringTypeConfiguration DEFAULT =
      new SpringTypeConfiguration(SpringFramework.CANONICAL);

  private final SpringFramework spring;

  private SpringTypeConfiguration(SpringFramework spring) {
    this.spring = spring;
  }

  private ClassName named(String subPackage, String className) {
    return new ClassName(spring.getPackagePrefix() + subPackage, className);
  }

  public String springPackage() {
    return spring.getPackagePrefix();
  }

  public ClassName repositoryType() {
    return spring.getRepository();
  }

  public ClassName repositoryAnnotation() {
    return spring.getRepository();
  }

  public ClassName repositoryClass() {
    return spring.getSpringRepositoryClass();
  }

  public ClassName injectableAnnotation() {
    return spring.getComponent();
  }

  public ClassName serviceAnnotation() {
    return spring.getService();
  }

  public ClassName configurationAnnotation() {
    return spring.getConfiguration();
  }

  public ClassName extraConfigurationAnnotation() {
    return spring.getSpringBootConfiguration();
  }

  /** The annotation of the methods that make beans. */
  public ClassName beanAnnotation() {
    return spring.getBean();
  }

  public ClassName factoryBeanAnnotation() {
    return spring.getConfiguration();
  }

  public ClassName autowiredAnnotation() {
    return spring.getAutowired();
  }

  public ClassName injectionAnnotation() {
    return spring.getAutowired();
  }

  public ClassName qualifierAnnotation() {
    return spring.getQualifier();
  }

  public ClassName valueAnnotation() {
    return spring.getValue();
  }

  public ClassName lookupAnnotation() {
    return named(".beans.factory.annotation", "Lookup");
  }

  /** A class whose static initialisation is run before a Spring context is made. */
  public ClassName preloadClass() {
    return spring.getBeanWrapperImpl();
  }

  public ClassName additionalPreloadClass() {
    return spring.getCachedIntrospectionResults();
  }

  public ClassName beanMethodAnnotation() {
    return spring.getBean();
  }

  public ClassName resourceAnnotation() {
    return new ClassName("javax.annotation", "Resource");
  }

  public ClassName initMethodAnnotation() {
    return new ClassName("javax.annotation", "PostConstruct");
  }

  public ClassName destroyMethodAnnotation() {
    return new ClassName("javax.annotation", "PreDestroy");
  }

  public ClassName entityScanAnnotation() {
    return spring.getEntityScan();
  }

  public ClassName repositoryTestAnnotation() {
    return spring.getDataJpaTest();
  }

  public ClassName transactionalAnnotation() {
    return spring.getTransactional();
  }

  public ClassName applicationContextType() {
    return spring.getApplicationContext();
  }
}
