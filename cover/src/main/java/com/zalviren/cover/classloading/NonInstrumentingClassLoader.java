/*
 * Loader tagged with the NoInstrumentation marker that, like CodeUnderTestClassLoader, returns
 * DELEGATE_THEN_LOCAL for every class name.
 */
package com.zalviren.cover.classloading;

import com.zalviren.cover.launcher.LoadingPolicy;
import com.zalviren.cover.launcher.NoInstrumentation;

import java.net.URL;

public final class NonInstrumentingClassLoader extends LockingClassLoader
    implements NoInstrumentation {
  public NonInstrumentingClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  @Override
  public final LoadingPolicy findPolicy(final String name) {
    return LoadingPolicy.DELEGATE_THEN_LOCAL;
  }
}
