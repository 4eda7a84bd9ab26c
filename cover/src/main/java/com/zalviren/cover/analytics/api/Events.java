/*
 * Defines the string constants that telemetry code uses: event names, keys for the tags an event
 * carries, and fixed values for some of those keys. Every constant is a compile-time literal. The
 * Java compiler copies such literals into the classes that use them, so those classes must be
 * recompiled after a value changes. The literal text, not the constant's name, is what ends up in
 * an event. The names use two styles: dotted lowercase identifiers and plain-text titles.
 */
package com.zalviren.cover.analytics.api;

/**
 * Final, with a private constructor, so the class can be neither subclassed nor instantiated, and
 * its members are reached statically.
 */
public final class Events {

  /**
   * Two product identifiers that share the dotted prefix used by most event names below.
   */
  public static final String CLI_PRODUCT = "com.zalviren.cover.dcover";
  public static final String PLUGIN_PRODUCT = "com.zalviren.cover.intellij";

  /**
   * Names for lifecycle and indexing events; the service timeout event also sits in this group.
   */
  public static final String COVER_LOAD = "com.zalviren.cover.load";
  public static final String COVER_EXIT = "com.zalviren.cover.exit";
  public static final String COVER_UNINSTALL = "com.zalviren.cover.uninstall";
  public static final String INDEXING_START = "com.zalviren.cover.indexing-start";
  public static final String INDEXING_COMPLETE = "com.zalviren.cover.indexing-complete";
  public static final String SERVICE_TIMEOUT = "com.zalviren.cover.service-timeout";
  public static final String INDEXING_CANCELLED = "com.zalviren.cover.indexing-cancelled";
  public static final String WRITE_TESTS_START = "com.zalviren.cover.write-tests-start";
  public static final String WRITE_TESTS_COMPLETE = "com.zalviren.cover.write-tests-complete";
  public static final String WRITE_TESTS_FAILURE = "com.zalviren.cover.write-tests-failure";
  /**
   * The write-tests cancel and summary events switch to plain-text names.
   * WRITE_TESTS_CANCEL_SOURCE_KEY is a tag key, and the two constants after it are its possible
   * values.
   */
  public static final String WRITE_TESTS_CANCEL = "Write Tests Cancel";
  public static final String WRITE_TESTS_CANCEL_SOURCE_KEY = "Source";
  public static final String WRITE_TESTS_CANCEL_TOOL_WINDOW_ACTION = "ToolWindow";
  public static final String WRITE_TESTS_CANCEL_INTELLIJ_PROCESS = "IntellijProcess";
  public static final String WRITE_TESTS_SUMMARY = "Write Tests Summary";
  /**
   * Tag keys for the summary's four test-method counts: removed, unchanged, updated and new.
   */
  public static final String WRITE_TESTS_COUNT_OF_REMOVED_TEST_METHODS =
      "Count of Removed Test Methods";
  public static final String WRITE_TESTS_COUNT_OF_UNCHANGED_TEST_METHODS =
      "Count of Unchanged Test Methods";
  public static final String WRITE_TESTS_COUNT_OF_UPDATED_TEST_METHODS =
      "Count of Updated Test Methods";
  public static final String WRITE_TESTS_COUNT_OF_NEW_TEST_METHODS = "Count of New Test Methods";
  /**
   * A start, complete and failure triple for skeleton tests, matching the write-tests triple
   * above.
   */
  public static final String WRITE_SKELETON_TESTS_START =
      "com.zalviren.cover.write-skeleton-tests-start";
  public static final String WRITE_SKELETON_TESTS_COMPLETE =
      "com.zalviren.cover.write-skeleton-tests-complete";
  public static final String WRITE_SKELETON_TESTS_FAILURE =
      "com.zalviren.cover.write-skeleton-tests-failure";
  public static final String ENVIRONMENT_DETECTION = "com.zalviren.cover.environment-detection";
  public static final String PREFLIGHT_COVERAGE = "com.zalviren.cover.preflight-coverage";
  public static final String FAILURE = "Failure";

  /** Whether a particular telemetry event was for a method, class, package, or unknown scope. */
  public static final String SCOPE = "Scope";

  /**
   * Values for the SCOPE key; UNKNOWN_SCOPE covers events whose scope is none of the other three.
   */
  public static final String METHOD_SCOPE = "Method";
  public static final String CLASS_SCOPE = "Class";
  public static final String PACKAGE_SCOPE = "Package";
  public static final String UNKNOWN_SCOPE = "Unknown";

  /** The source of a telemetry event - for example The IntelliJ plugin */
  public static final String INITIATOR = "initiator";

  /**
   * The two prefixes end in a hyphen so that a suffix can be appended directly; for example,
   * PER_METHOD_PREFIX plus "3" gives "method-3".
   */
  public static final String METHODS_ANALYZED_COUNT = "MethodsAnalyzed";
  public static final String PER_METHOD_PREFIX = "method-";
  public static final String PER_TEST_PREFIX = "test-";
  public static final String TESTS_GENERATED_COUNT = "TestsGeneratedCount";
  public static final String INCOMPLETE_TESTS_GENERATED_COUNT = "IncompleteTestsGeneratedCount";
  public static final String SKELETON_TESTS_GENERATED_COUNT = "SkeletonTestsGeneratedCount";

  /**
   * A tag key, not an event name.
   */
  public static final String BUILD_TOOL = "BuildTool";

  // actions specific to assertion editor
  public static final String ASSERTION_INSERTED = "assertion-inserted";

  /**
   * Assertion-editor names are lowercase and hyphenated and carry no dotted prefix.
   */
  public static final String ASSERTION_SUGGESTIONS_REQUESTED = "assertion-suggestions-requested";

  public static final String ASSERTIONS_SUGGESTED = "assertions-suggested";

  /**
   * A generic count key, separate from the count held in an event's Count field.
   */
  public static final String COUNT = "Count";

  /** Customer feedback through in-app interactions. */
  public static final String SURVEY_DATA_EVENT = "survey-data-event";

  /**
   * The people event pairs with SURVEY_DATA_EVENT. SURVEY_NAME is the tag key that identifies
   * which survey was answered.
   */
  public static final String SURVEY_PEOPLE_EVENT = "survey-people-event";
  public static final String SURVEY_NAME = "survey-name";

  // Welcome screen events
  public static final String WELCOME_OPEN_EVENT = "Welcome Screen Opened";
  /**
   * The close event and its tag key, which holds the last page reached.
   */
  public static final String WELCOME_CLOSED_EVENT = "Welcome Screen Closed";
  public static final String WELCOME_CLOSED_PAGE_NUMBER_TAG = "Last page";

  // What's New & Try Teams Edition
  public static final String WHATS_NEW_OPENED = "What's New Load Success";
  /**
   * Each of the two screens has a success name, an external-load success name and a failure name.
   */
  public static final String WHATS_NEW_OPENED_EXTERNAL = "What's New External Load Success";
  public static final String WHATS_NEW_FAILURE = "What's New Load Failure";
  public static final String TRY_TEAMS_EDITION = "Try Teams Edition Success";
  public static final String TRY_TEAMS_EDITION_EXTERNAL = "Try Teams Edition External Load Success";
  public static final String TRY_TEAMS_EDITION_FAILURE = "Try Teams Edition Load Failure";

  // INITIATOR values
  public static final String INITIATOR_STARTUP = "Startup";
  /**
   * Values for the INITIATOR key, alongside INITIATOR_STARTUP. Their capitalisation differs, and
   * the exact text matters when values are compared.
   */
  public static final String INITIATOR_GUTTER_ICON = "gutter";
  public static final String INITIATOR_RUN_CONFIGURATION = "run configuration";

  // Settings related events
  public static final String GUTTER_ICONS_ENABLED = "Settings - Gutter Icons Enabled";
  /**
   * One constant for enabling gutter icons in settings and one for disabling them.
   */
  public static final String GUTTER_ICONS_DISABLED = "Settings - Gutter Icons Disabled";

  /**
   * Tag keys for exception details. NO_CAUSE is a value, not a key, and its wording fits the case
   * where there is no cause to report.
   */
  public static final String EXCEPTION_MESSAGE = "ExceptionMessage";
  public static final String CAUSE_EXCEPTION_MESSAGE = "CauseExceptionMessage";
  public static final String NO_CAUSE = "No Cause Given";

  // Generic tags for failure events
  public static final String ERROR_CODE = "Error code";

  // Licensing-related events

  public static final String LICENSE_KEY_SCREEN_OPEN_EVENT = "License Key Screen Open";

  /**
   * The licence key screen has three close outcomes: confirmed, unconfirmed, and a cancelled
   * close.
   */
  public static final String LICENSE_KEY_SCREEN_CLOSED_CONFIRMED_EVENT =
      "License Key Screen Closed With Confirmation";

  public static final String LICENSE_KEY_SCREEN_CLOSED_UNCONFIRMED_EVENT =
      "License Key Screen Closed Without Confirmation";

  public static final String LICENSE_KEY_CANCEL_SCREEN_CLOSE_EVENT =
      "License Key Screen Cancel Close";

  public static final String LICENSE_KEY_ACTIVATION_SUCCESS = "License Key Activation Success";

  /**
   * The CE constants cover a separate verification path, and each of its clicks and failures has
   * its own name.
   */
  public static final String LICENSE_ACTIVATION_CE_CLICKED_VERIFY =
      "CE License Activation Visit Verification Web Form";

  public static final String LICENSE_ACTIVATION_CE_VERIFY_LINK_FAILURE =
      "CE License Activation Visit Verification Web Form Link Failure";

  public static final String LICENSE_ACTIVATION_CE_CLICKED_COPY_VERIFY_LINK =
      "CE License Activation Copy Verification Web Form Link";

  public static final String LICENSE_ACTIVATION_CE_CLICKED_SKIP_VERIFY =
      "CE License Activation Skip Verification";

  public static final String LICENSE_INFO_CLICKED_VERIFY_CE_LINK =
      "CE License Info Visit Verification Web Form";

  public static final String LICENSE_ACTIVATION_CLICKED_ACTIVATE =
      "License Activation Attempt";

  public static final String LICENSE_ACTIVATION_CLICKED_ACTIVATE_CE =
      "CE License Activation Attempt";

  /**
   * Names for visits to external pages and instructions from the activation screen.
   */
  public static final String LICENSE_ACTIVATION_CLICKED_DIFFBLUE_COM =
      "License Activation Visit Diffblue Website";

  public static final String LICENSE_ACTIVATION_CLICKED_PRICING_PAGE =
      "License Activation Visit Pricing Page";

  public static final String LICENSE_ACTIVATION_CLICKED_PRIVACY_POLICY =
      "License Activation View Privacy Policy";

  public static final String LICENSE_ACTIVATION_CLICKED_OFFLINE_ACTIVATION =
      "License Activation View Offline Instructions";

  /**
   * Tag keys describing an activation rather than event names.
   */
  public static final String LICENSE_KEY = "License Key";

  public static final String SSL_CERTIFICATE_CHECKS_ENABLED = "SSL certificate checks";

  public static final String ACTIVATED_SKU = "Activated SKU";

  /**
   * Failure names for activation, kept separate from the success name above.
   */
  public static final String LICENSE_KEY_ACTIVATION_FAILURE = "License Key Activation Failure";

  public static final String LICENSE_ERROR = "Licensing Error";

  /**
   * A tag key.
   */
  public static final String EMAIL = "Email";

  // IntelliJ refactoring events
  public static final String INTELLIJ_REFACTOR_START = "IJ Refactor Start";
  /**
   * The refactor flow has four names, so "ended" is a separate event and not the same as success
   * or failure.
   */
  public static final String INTELLIJ_REFACTOR_SUCCESS = "IJ Refactor Success";
  public static final String INTELLIJ_REFACTOR_FAILURE = "IJ Refactor Failure";
  public static final String INTELLIJ_REFACTOR_ENDED = "IJ Refactor Ended";

  // Delete Test Events
  public static final String DELETE_TEST = "com.zalviren.cover.delete-test";

  // License consumption events
  public static final String LICENSE_CONSUMPTION_WARNING = "License consumption warning";

  /**
   * Tag keys for the consumption warning. NEGATIVE_CONSUMPTION reads as a value for the reason
   * key, not as a key itself.
   */
  public static final String CURRENT_CONSUMPTION = "Current consumption";
  public static final String MAX_CONSUMPTION = "Maximum consumption";
  public static final String CONSUMPTION_WARNING_REASON = "Warning reason";
  public static final String NEGATIVE_CONSUMPTION = "License consumption was negative";

  // Update Test Events
  public static final String UPDATE_TEST = "com.zalviren.cover.update-test";

  /** The type of License Management used */
  public static final String LICENSE_MANAGER_TYPE = "License Manager Type";

  /**
   * Keeps the class from being instantiated.
   */
  private Events() {
    // Purely static
  }
}
