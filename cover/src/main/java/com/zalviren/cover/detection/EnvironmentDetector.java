/*
 * Publishes the CLASSPATH environment variable as a list of path entries and logs the JVM's
 * operating system, default charset, locale and time zone. The environment comes from a supplier:
 * the public constructor's supplier reads only CLASSPATH from the process environment, while the
 * private constructor accepts any map supplier. Only the classpath becomes a fact; the other
 * values are logged and not stored.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.config.ConfigurationKeys.*;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.messages.MessageTemplates;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Discover the environment from execution context.
 */
public class EnvironmentDetector extends DetectorBase {

  private static final Logger LOG = LoggerFactory.getLogger(EnvironmentDetector.class);
  private final Supplier<Map<String, String>> environmentSupplier;

  public EnvironmentDetector() {
    this(() -> {
      final Map<String, String> result = new LinkedHashMap<>();
      result.put("CLASSPATH", System.getenv("CLASSPATH"));
      return result;
    });
  }

  private EnvironmentDetector(final Supplier<Map<String, String>> environmentSupplier) {
    super(builder().provides(ENVIRONMENT_CLASSPATH));
    this.environmentSupplier = environmentSupplier;
  }

  @Override
  protected final void execute(final Facts context, final Object listener) {
    final Map<String, String> environment = environmentSupplier.get();
    final String classpath = environment.get("CLASSPATH");
    // A null or empty variable yields an empty Optional. Otherwise the value is split on
    // File.pathSeparator, so on Unix "a.jar:lib" gives [a.jar, lib]. String.split drops trailing
    // empty entries, so "a.jar:" gives [a.jar]. The list from Arrays.asList is fixed-size.
    final List<String> paths = (classpath == null || classpath.isEmpty()) ? null
      : Arrays.asList(classpath.split(File.pathSeparator));
    assignFact(context, ENVIRONMENT_CLASSPATH, Optional.ofNullable(paths));

    final String osName = System.getProperty("os.name");
    final String archName = System.getProperty("os.arch");
    final String version = System.getProperty("os.version");
    LOG.info(LoggerFactory.getMarker(), MessageFormat.format(MessageTemplates.INSTR_SYSTEM, osName, archName, version));

    final Charset defaultCharset = Charset.defaultCharset();
    LOG.info(LoggerFactory.getMarker(), MessageFormat.format(MessageTemplates.INSTR_CHARSET, defaultCharset));

    final Locale defaultLocale = Locale.getDefault();
    LOG.info(LoggerFactory.getMarker(), MessageFormat.format(MessageTemplates.INSTR_LOCALE, defaultLocale));

    final ZoneId defaultZone = ZoneId.systemDefault();
    LOG.info(LoggerFactory.getMarker(), MessageFormat.format(MessageTemplates.INSTR_ZONE, defaultZone));
  }
}
