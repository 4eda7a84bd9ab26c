package com.zalviren.cover.commons.io;

/**
 * Controls the org.springframework.boot.logging.LoggingSystem property. If you create an
 * instance, Spring Boot's logging system setup will be switched off, and the previous value is
 * saved - more exactly, it will be switched back to what it was when the instance is closed.
 */
public class SpringLoggingController extends SavedProperty {

  public static final String SPRING_LOGGING_PROPERTY = "org.springframework.boot.logging.LoggingSystem";

  /**
   * Switches off Spring Boot's internal logging configuration by setting
   * org.springframework.boot.logging.LoggingSystem to "none".
   * <p>
   * It's a global change. Therefore, this should be called before Spring Boot reads the property.
   */
  public static void disableSpringLoggingSetup() {
    System.setProperty(SPRING_LOGGING_PROPERTY, "none");
  }

  /**
   * Call {@link SpringLoggingController#disableSpringLoggingSetup()} and remember how to switch
   * back.
   */
  public SpringLoggingController() {
    super(SPRING_LOGGING_PROPERTY);
    disableSpringLoggingSetup();
  }
}
