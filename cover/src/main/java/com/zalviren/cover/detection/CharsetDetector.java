/*
 * Turns the build system's declared source encoding into a Charset fact. When the build setup
 * names no encoding, or names one the JVM rejects, the platform default charset is stored instead,
 * so the fact is set on every path that returns normally.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.*;
import static com.zalviren.cover.config.ConfigurationKeys.*;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.dependency.build.BuildSystemSetup;

import java.nio.charset.Charset;

import org.slf4j.Logger;

/**
 * Make the detailed character encoding available.
 */
public class CharsetDetector extends DetectorBase {

  private static final Charset defaultCharset = Charset.defaultCharset();

  private static final Logger LOG = LoggerFactory.getLogger(CharsetDetector.class);

  public CharsetDetector() {
    super(builder().provides(DETECTED_CHARACTER_ENCODING).requires(BUILD_SYSTEM));
  }

  @Override
  protected final void execute(final Facts context, final Object listener) {
    final BuildSystemSetup result = BUILD_SYSTEM.value(context).get();

    if (!result.getEncoding().isPresent()) {
      DETECTED_CHARACTER_ENCODING.set(context, defaultCharset);
      return;
    }
    final String charsetName = result.getEncoding().get();
    // Charset.forName reports both illegal names and unsupported charsets through subclasses of
    // IllegalArgumentException, which the catch below handles by logging and falling back to the
    // default.
    try {
      final Charset charset = Charset.forName(charsetName);
      DETECTED_CHARACTER_ENCODING.set(context, charset);
    } catch (IllegalArgumentException e) {
      LOG
        .debug("Unsupported/Illegal charset \"{}\", using platform default {}", charsetName,
          defaultCharset.name());
      LOG.debug("", e);
      DETECTED_CHARACTER_ENCODING.set(context, defaultCharset);
    }
  }

}
