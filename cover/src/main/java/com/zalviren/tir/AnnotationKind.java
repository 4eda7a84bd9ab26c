package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Optional;
import javax.annotation.Nullable;

/** The annotations a generated test can carry. */
public enum AnnotationKind implements TestAttribute {
  DISABLED(null, null),
  RUN_WITH_SPRINGRUNNER(null, null),
  TEST_WITH_EXPECTED_EXCEPTION(null, null),
  /** A method that runs before each test; the test framework names the annotation. */
  BEFORE(null, null),
  /** A method that runs after each test; the test framework names the annotation. */
  AFTER(null, null),
  ACTIVE_PROFILES("org.springframework.test.context", "ActiveProfiles"),
  AUTOWIRED("org.springframework.beans.factory.annotation", "Autowired"),
  CONTEXT_CONFIGURATION("org.springframework.test.context", "ContextConfiguration"),
  DATA_JPA_TEST("org.springframework.boot.test.autoconfigure.orm.jpa", "DataJpaTest"),
  DIRTIES_CONTEXT("org.springframework.test.annotation", "DirtiesContext"),
  ENABLE_AUTO_CONFIGURATION("org.springframework.boot.autoconfigure", "EnableAutoConfiguration"),
  ENABLE_CONFIGURATION_PROPERTIES("org.springframework.boot.context.properties", "EnableConfigurationProperties"),
  ENTITY_SCAN("org.springframework.boot.autoconfigure.domain", "EntityScan"),
  MOCK_BEAN("org.springframework.boot.test.mock.mockito", "MockBean"),
  PROPERTY_SOURCE("org.springframework.context.annotation", "PropertySource"),
  SPRING_BOOT_TEST("org.springframework.boot.test.context", "SpringBootTest"),
  TEST_PROPERTY_SOURCE("org.springframework.test.context", "TestPropertySource"),
  TRANSACTIONAL("org.springframework.transaction.annotation", "Transactional"),
  WEB_APP_CONFIGURATION("org.springframework.test.context.web", "WebAppConfiguration"),
  WEB_FLUX_TEST("org.springframework.boot.test.autoconfigure.web.reactive", "WebFluxTest"),
  WEB_MVC_TEST("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest");

  @Nullable private final String packageName;
  @Nullable private final String simpleName;

  AnnotationKind(@Nullable final String packageName, @Nullable final String simpleName) {
    this.packageName = packageName;
    this.simpleName = simpleName;
  }

  @Override
  public Optional<ClassName> getClassName() {
    return packageName == null ? Optional.empty()
        : Optional.of(new ClassName(packageName, simpleName));
  }
}
