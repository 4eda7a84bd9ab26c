package com.zalviren.cover.cli;

import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.licensing.api.LicenseService;
import com.zalviren.cover.licensing.spring.LicenseStrategyFactory;
import com.zalviren.cover.message.environment.IncompatibleOptionsMessage;
import com.zalviren.cover.message.environment.InvalidMethodSpecificationMessage;
import com.zalviren.cover.utils.DiffblueEnvironmentVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The program, started by the launcher as the Main-Class of cover-cli.jar. Its arguments are the
 * entry points to write tests for (packages, classes or {@code Class.method:descriptor}) and the
 * options {@code --class-name-template TEMPLATE}, {@code --coverage-reports}, {@code --dummy} and
 * {@code --exclude-observers SPEC[,SPEC...]}; everything else comes from the configuration
 * sources. It checks the licence before any work. A failure ends it with a BaseException, which
 * the launcher reports with exit status 1.
 */
public final class Main {
  /** A package or class name; a method adds {@code .name:descriptor}. */
  private static final Pattern NAME = Pattern.compile("\\p{javaJavaIdentifierStart}[\\p{javaJavaIdentifierPart}$]*"
      + "(\\.\\p{javaJavaIdentifierStart}[\\p{javaJavaIdentifierPart}$]*)*");

  final List<String> entryPoints = new ArrayList<>();
  final List<String> excludedObservers = new ArrayList<>();
  String classNameTemplate;
  boolean coverageReports;
  boolean dummy;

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

  /** The options and entry points; an option given with one it excludes, or a bad spec, fails. */
  static Main parse(String... args) {
    Main main = new Main();
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--class-name-template":
          main.classNameTemplate = args[++i];
          break;
        case "--coverage-reports":
          main.coverageReports = true;
          break;
        case "--dummy":
          main.dummy = true;
          break;
        case "--exclude-observers":
          main.excludedObservers.addAll(Arrays.asList(args[++i].split(",")));
          break;
        default:
          main.entryPoints.add(args[i]);
      }
    }
    if (main.classNameTemplate != null && main.coverageReports) {
      throw new BaseException(new IncompatibleOptionsMessage("--class-name-template", "--coverage-reports"));
    }
    requireValid("entry points", main.entryPoints);
    requireValid("--exclude-observers", main.excludedObservers);
    return main;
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

  /** The session for the entry points, on the project in the working directory. */
  void writeTests() throws IOException, InterruptedException, ExecutionException {
    Session.writeTests(this);
  }
}
