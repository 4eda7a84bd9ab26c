package com.zalviren.cover.messages;

/**
 * The fixed texts of the program's console output, progress, reports and logs. Texts marked
 * "MessageFormat" take {0}-style arguments, those marked "slf4j" take {}-style arguments.
 */
public final class MessageTemplates {
  private MessageTemplates() {}

  // Environment checks summary
  public static final String SUMMARY_TITLE = "Summary:";
  public static final String SUMMARY_HEADER = "--------";
  /** MessageFormat: the overall status. */
  public static final String SUMMARY_RESULT_FORMAT = "Environment checks: {0}";
  public static final String STATUS_SUCCESS = "Success";
  public static final String STATUS_WARNING = "Warning";
  public static final String STATUS_FAILURE = "Failure";
  public static final String STATUS_NOT_DETECTED = "Not detected";
  public static final String STATUS_UNSUPPORTED = "Unsupported";

  // Environment details in the log (MessageFormat)
  public static final String INSTR_SYSTEM = "Operating system: {0} {1} {2}";
  public static final String INSTR_CHARSET = "Default charset: {0}";
  public static final String INSTR_LOCALE = "Default locale: {0}";
  public static final String INSTR_ZONE = "Default time zone: {0}";

  // Mocking checks
  /** MessageFormat: the minimum Mockito version. */
  public static final String REASON_MODULES_MISSING_WITHOUT_MOCKS =
      "Mockito {0} or later is needed to mock the classes that tests depend on.";
  public static final String REASON_MODULES_MISSING_WITH_MOCKS =
      "Mockito is needed to mock the classes configured to be mocked.";
  public static final String MISSING_MOCK_MAKER_DETAIL =
      "Construction mocking needs the inline mock maker of Mockito.";
  public static final String MOCK_MAKER_DETAIL =
      "The inline mock maker of Mockito was not found on the class path.";

  // Test generation progress
  public static final String HEADER = "Writing tests";
  public static final String SUBHEADER = "-------------";
  public static final String TITLE = "Writing tests";
  public static final String SINGLE_METHOD = "for 1 method";
  /** MessageFormat: the number of methods. */
  public static final String METHOD_COUNT = "for {0} methods";
  public static final String LOG_FILE = "Log file";
  /** MessageFormat: the method group. */
  public static final String ANALYZING_GROUP = "Analyzing {0}";
  public static final String SETTINGS_LINK_TEXT = "settings";
  public static final String SANDBOX_PREPARATION = "Preparing the sandbox";
  public static final String SANDBOX_UNAVAILABLE = "The sandbox is not available";
  public static final String SANDBOX_UNSUPPORTED = "The sandbox is not supported on this platform";
  public static final String SANDBOX_NOT_READY = "The sandbox did not get ready in time";

  // Test generation report
  public static final String GENERATION_MESSAGES_HEADER = "Messages:";
  public static final String WARNINGS_HEADER = "Warnings:";
  public static final String TESTS_CREATED = "Tests created";
  public static final String PARTIAL_TESTS_CREATED = "Partial tests created";
  /** MessageFormat: the number of tests and the plural of "test". */
  public static final String TESTS_CREATED_FORMAT = "{0} {1} created for";
  public static final String CALLABLE_METHODS = "Total number of methods that could be tested";
  public static final String NOT_VALUABLE_TO_TEST_HEADING = "Methods not valuable to test";
  public static final String NOT_TESTABLE_HEADING = "Methods that could not be tested";
  public static final String NOT_TESTED_OTHER_HEADING = "Methods not tested for other reasons";
  public static final String UNLOADABLE_CLASSES_HEADING = "Classes that could not be loaded";
  public static final String SUPPORT_ONLY_NOTICE = "For details, contact support with the log file.";

  // Verification of written tests (slf4j)
  public static final String COMPILATION_ERROR = "Tests for {} do not compile: {}";
  public static final String COMPILATION_FAILED = "Tests for {} could not be compiled";
  public static final String MISSING_CLASS = "Tests for {} need a class that is missing: {}";
  public static final String EXECUTION_FAILED = "Tests for {} could not be run";

  // Telemetry
  public static final String SEND_FAILED = "Failed to send a telemetry event";
  public static final String CLOSE_FAILED = "Failed to close the telemetry sink";
}
