package com.zalviren.cover.sandbox.loader;

import com.zalviren.cover.classloading.CodeUnderTestClassLoader;
import com.zalviren.cover.commons.classloading.Classpath;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The class loader of the code under test for a session, over the session's class path: its
 * classes pass through the sandbox's instrumentation. Closing it releases the class path's jars.
 */
public class SandboxClassLoader extends CodeUnderTestClassLoader {

  public SandboxClassLoader(Classpath classpath) {
    super(classpath.toUrls(), null);
  }

  @Override
  public void close() {
    try {
      super.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
