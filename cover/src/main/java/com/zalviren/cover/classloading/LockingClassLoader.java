/*
 * Base for the tool's class loaders: both loadClass overloads run inside a shared class-loading
 * critical section. The static initializer registers the instrumentation agents and opens JDK
 * modules the first time this class is initialized.
 */
package com.zalviren.cover.classloading;

import com.zalviren.cover.jvmdependant.ClassLoaderUtils;
import com.zalviren.cover.launcher.FilteringClassLoader;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.shared.ClassLoadingCriticalSection;
import com.zalviren.fuzztest.shared.CriticalSection;

import java.net.URL;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public abstract class LockingClassLoader extends FilteringClassLoader {
  private static final Logger logger = LoggerFactory.getLogger(LockingClassLoader.class);

  static {
    // Registration runs before module opening. An Exception is logged so the loader stays usable,
    // but an Error such as the AssertionError from openInstrumentationModules escapes and fails
    // class initialization.
    try {
      InstrumentationRegistry.registerAllAgents();
      InstrumentationRegistry.openInstrumentationModules();
    } catch (Exception e) {
      logger.error("A failure occurred during registration of agents.", e);
    }
  }

  public LockingClassLoader(URL[] urls, @Nullable ClassLoader parent) {
    super(urls, parent != null ? parent : ClassLoaderUtils.getBaseClassLoader());
  }
  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  @Override
  public Class<?> loadClass(String name) throws ClassNotFoundException, LinkageError {
    // Try-with-resources releases the critical section even when loading throws.
    try (CriticalSection ignored = ClassLoadingCriticalSection.acquireClassLoadingLock()) {
      return super.loadClass(name);
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve)
      throws ClassNotFoundException, LinkageError {
    try (CriticalSection ignored = ClassLoadingCriticalSection.acquireClassLoadingLock()) {
      return super.loadClass(name, resolve);
    }
  }
}
