package com.zalviren.cover.cli;

import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.licensing.api.LicenseService;
import com.zalviren.cover.licensing.spring.LicenseStrategyFactory;
import com.zalviren.cover.message.environment.IncompatibleOptionsMessage;
import com.zalviren.cover.message.environment.InvalidMethodSpecificationMessage;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;
import com.zalviren.tir2jdt.NameTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The program, started by the launcher as the Main-Class of cover-cli.jar. Its arguments are the
 * entry points to write tests for (packages, classes or {@code Class.method:descriptor}), the
 * options {@code --dummy} and {@code --exclude-observers SPEC[,SPEC...]}, and the option of each
 * fact that {@link CommonsFacts} derives from the command line ({@link #OPTIONS}); everything else
 * comes from the configuration sources. It checks the licence before any work. A failure ends it
 * with a BaseException, which the launcher reports with exit status 1.
 */
public final class Main {
  /** A package or class name; a method adds {@code .name:descriptor}. */
  private static final Pattern NAME = Pattern.compile("\\p{javaJavaIdentifierStart}[\\p{javaJavaIdentifierPart}$]*"
      + "(\\.\\p{javaJavaIdentifierStart}[\\p{javaJavaIdentifierPart}$]*)*");

  /**
   * The option of each fact that CommonsFacts derives from the command line, by its name: a
   * boolean fact's option is a flag, any other takes a value. A fact whose option is not given
   * takes DefaultConfiguration's default, or stays unset where there is none.
   */
  private static final Map<String, Option<?>> OPTIONS = new LinkedHashMap<>();

  static {
    flag("--check-only", CommonsFacts.SPECIFIED_CHECK_ONLY, DefaultConfiguration.CHECK_ONLY);
    option("--class-name-template", CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE,
        DefaultConfiguration.CLASS_NAME_TEMPLATE, value -> template(value, NameTemplate.Purpose.ClassName));
    flag("--cover-all-enums", CommonsFacts.SPECIFIED_COVER_ALL_ENUMS, DefaultConfiguration.COVER_ALL_ENUMS);
    flag("--enable-analyzer-service", CommonsFacts.SPECIFIED_ENABLE_ANALYZER_SERVICE, false);
    option("--analyzer-service-restart-frequency", CommonsFacts.SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY,
        DefaultConfiguration.ANALYZER_SERVICE_RESTART_FREQUENCY, Integer::valueOf);
    flag("--enable-coverage-reports", CommonsFacts.SPECIFIED_ENABLE_COVERAGE_REPORTS, false);
    // the name the incompatible-options message gives it
    OPTIONS.put("--coverage-reports", OPTIONS.get("--enable-coverage-reports"));
    flag("--enable-report", CommonsFacts.SPECIFIED_ENABLE_REPORT, false);
    flag("--enable-trace", CommonsFacts.SPECIFIED_ENABLE_TRACE, DefaultConfiguration.ENABLE_TRACE);
    flag("--enable-sandboxing", CommonsFacts.SPECIFIED_SANDBOXING_ENABLED, DefaultConfiguration.ENABLE_SANDBOXING);
    flag("--enable-preflight-test-execution", CommonsFacts.SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION,
        DefaultConfiguration.ENABLE_PREFLIGHT_TEST_EXECUTION);
    option("--preflight-test-execution-command", CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND,
        null, Function.identity());
    option("--preflight-test-execution-timeout", CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT,
        DefaultConfiguration.parseDuration(DefaultConfiguration.PREFLIGHT_TEST_TIMEOUT_STRING),
        DefaultConfiguration::parseDuration);
    option("--existing-file-behavior", CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR,
        DefaultConfiguration.MERGE_EXISTING_TESTS ? ExistingFileBehavior.MERGE : ExistingFileBehavior.REPLACE,
        value -> ExistingFileBehavior.valueOf(value.toUpperCase(Locale.ROOT)));
    flag("--inline-act-into-assert", CommonsFacts.SPECIFIED_INLINE_ACT_INTO_ASSERT,
        DefaultConfiguration.INLINE_ACT_INTO_ASSERT);
    flag("--inline-arrange-into-act-assert", CommonsFacts.SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT,
        DefaultConfiguration.INLINE_ARRANGE_INTO_ACT_ASSERT);
    flag("--inline-chained-member-accesses", CommonsFacts.SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES,
        DefaultConfiguration.INLINE_CHAINED_MEMBER_ACCESSES);
    flag("--inline-constructors", CommonsFacts.SPECIFIED_INLINE_CONSTRUCTORS, DefaultConfiguration.INLINE_CONSTRUCTORS);
    flag("--inline-immediate-values", CommonsFacts.SPECIFIED_INLINE_IMMEDIATE_VALUES,
        DefaultConfiguration.INLINE_CONSTANTS);
    flag("--join-simple-tests", CommonsFacts.SPECIFIED_JOIN_SIMPLE_TESTS, DefaultConfiguration.ENABLE_JOIN_SIMPLE_TESTS);
    flag("--keep-non-compiling-tests", CommonsFacts.SPECIFIED_KEEP_NON_COMPILING_TESTS,
        DefaultConfiguration.KEEP_NON_COMPILING_TESTS);
    flag("--keep-nondeterministic-tests", CommonsFacts.SPECIFIED_KEEP_NONDETERMINISTIC_TESTS,
        DefaultConfiguration.KEEP_NONDETERMINISTIC_TESTS);
    flag("--keep-partial-tests", CommonsFacts.SPECIFIED_KEEP_PARTIAL_TESTS, DefaultConfiguration.KEEP_PARTIAL_TESTS);
    flag("--keep-tests-with-violations", CommonsFacts.SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS,
        DefaultConfiguration.KEEP_TESTS_WITH_VIOLATIONS);
    flag("--keep-tests-without-assertions", CommonsFacts.SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS,
        DefaultConfiguration.KEEP_TESTS_WITHOUT_ASSERTIONS);
    flag("--keep-throwing-tests", CommonsFacts.SPECIFIED_KEEP_THROWING_TESTS, DefaultConfiguration.KEEP_THROWING_TESTS);
    option("--method-name-template", CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE,
        DefaultConfiguration.METHOD_NAME_TEMPLATE, value -> template(value, NameTemplate.Purpose.MethodName));
    // SOFT,HARD,SPRING-STARTUP, e.g. 20s,60s,4m
    option("--per-method-timeouts", CommonsFacts.SPECIFIED_PER_METHOD_TIMEOUTS, CommonsDefaults.PER_METHOD_TIMEOUTS,
        value -> {
          final String[] timeouts = value.split(",");
          if (timeouts.length < 3) {
            throw new IllegalArgumentException(
                "--per-method-timeouts takes SOFT,HARD,SPRING-STARTUP, e.g. 20s,60s,4m: " + value);
          }
          return new Timeouts(DefaultConfiguration.parseDuration(timeouts[0]),
              DefaultConfiguration.parseDuration(timeouts[1]), DefaultConfiguration.parseDuration(timeouts[2]));
        });
    flag("--show-section-comments", CommonsFacts.SPECIFIED_SHOW_SECTION_COMMENTS, false);
    flag("--skeleton-tests-as-fallback", CommonsFacts.SPECIFIED_SKELETON_TESTS_AS_FALLBACK,
        DefaultConfiguration.SKELETON_TESTS_FALLBACK);
    flag("--skeleton-tests-only", CommonsFacts.SPECIFIED_SKELETON_TESTS_ONLY, DefaultConfiguration.SKELETON_TESTS_ONLY);
    flag("--spring-integration-tests", CommonsFacts.SPECIFIED_SPRING_INTEGRATION_TESTS,
        DefaultConfiguration.SPRING_INTEGRATION_TESTS_ENABLED);
    flag("--stop-on-first-success", CommonsFacts.SPECIFIED_STOP_ON_FIRST_SUCCESS, DefaultConfiguration.STOP_ON_FIRST_SUCCESS);
    flag("--strict-mode", CommonsFacts.SPECIFIED_STRICT_MODE, false);
  }

  final List<String> entryPoints = new ArrayList<>();
  final List<String> excludedObservers = new ArrayList<>();
  boolean dummy;
  /** The fact of each option: its value, or its default. */
  final Facts options = new Facts();

  private Main() {}

  public static void main(String[] args)
      throws IOException, InterruptedException, ExecutionException {
    Main main = parse(args);
    // Closing the licence takes its shutdown hook away with the classes it needs.
    try (LicenseService licence = LicenseStrategyFactory.createStrategy(
        TelemetrySink.OFFLINE, ClientType.COMMAND_LINE.getMessageFormatter())) {
      checkLicence(licence);
      main.writeTests();
    }
  }

  /**
   * The options and entry points; an option given with one it excludes or without its value, a
   * bad value or a bad spec fails.
   */
  static Main parse(String... args) {
    Main main = new Main();
    final Map<Option<?>, Object> given = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      final Option<?> option = OPTIONS.get(args[i]);
      if (option != null) {
        given.put(option, option.parser == null ? Boolean.TRUE : option.parser.apply(value(args, ++i)));
        continue;
      }
      switch (args[i]) {
        case "--dummy":
          main.dummy = true;
          break;
        case "--exclude-observers":
          main.excludedObservers.addAll(Arrays.asList(value(args, ++i).split(",")));
          break;
        default:
          main.entryPoints.add(args[i]);
      }
    }
    if (given.containsKey(OPTIONS.get("--class-name-template")) && given.containsKey(OPTIONS.get("--coverage-reports"))) {
      throw new BaseException(new IncompatibleOptionsMessage("--class-name-template", "--coverage-reports"));
    }
    OPTIONS.values().stream().distinct().forEach(option -> option.set(main.options, given.get(option)));
    requireValid("entry points", main.entryPoints);
    requireValid("--exclude-observers", main.excludedObservers);
    return main;
  }

  /** The value of the option before it; an option given last has none, and fails. */
  private static String value(String[] args, int i) {
    if (i == args.length) {
      throw new IllegalArgumentException(args[i - 1] + " takes a value");
    }
    return args[i];
  }

  private static void requireValid(String optionName, List<String> specifications) {
    List<String> invalid = specifications.stream().filter(spec -> !isValid(spec)).collect(Collectors.toList());
    if (!invalid.isEmpty()) {
      throw new BaseException(new InvalidMethodSpecificationMessage(optionName, invalid));
    }
  }

  private static boolean isValid(String specification) {
    if (!specification.contains(":")) {
      return NAME.matcher(specification).matches();
    }
    try {
      MethodIdentifier.parse(specification);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * The licence of this installation must be valid: a key in DIFFBLUE_LICENSE_KEY is activated
   * first, and with no licence at all a community key is fetched and activated.
   */
  static void checkLicence(LicenseService licence) {
    licence.initialize();
    String key = DiffblueEnvironmentVariable.DIFFBLUE_LICENSE_KEY.getValue();
    if (key != null) {
      licence.activate(key);
    } else if (LicenseStrategyFactory.getLicenseKey() == null) {
      licence.activateCeKey();
    }
    licence.checkLicense();
  }

  private static void flag(String name, Fact<Boolean> fact, boolean defaultValue) {
    OPTIONS.put(name, new Option<>(fact, defaultValue, null));
  }

  private static <T> void option(String name, Fact<T> fact, @Nullable T defaultValue, Function<String, T> parser) {
    OPTIONS.put(name, new Option<>(fact, defaultValue, parser));
  }

  /** The template, once it parses as a template of its purpose. */
  private static String template(String template, NameTemplate.Purpose purpose) {
    NameTemplate.parse(template, purpose);
    return template;
  }

  /** An option: the fact it sets, its default, and how its value reads (none: a flag). */
  private static final class Option<T> {
    final Fact<T> fact;
    @Nullable final T defaultValue;
    @Nullable final Function<String, T> parser;

    Option(Fact<T> fact, @Nullable T defaultValue, @Nullable Function<String, T> parser) {
      this.fact = fact;
      this.defaultValue = defaultValue;
      this.parser = parser;
    }

    /** Sets the fact to the given value, else to the default if there is one. */
    @SuppressWarnings("unchecked")
    void set(Facts facts, @Nullable Object value) {
      if (value != null || defaultValue != null) {
        fact.set(facts, value != null ? (T) value : defaultValue);
      }
    }
  }

  /**
   * The session for the entry points, on the project in the working directory; with
   * {@code --check-only}, the environment checks of that project instead.
   */
  void writeTests() throws IOException, InterruptedException, ExecutionException {
    if (CommonsFacts.SPECIFIED_CHECK_ONLY.isTrue(options)) {
      EnvironmentChecks.check(this);
    } else {
      Session.writeTests(this);
    }
  }
}
