package com.zalviren.cover.classloading;

import com.zalviren.cover.agent.readwrite.CodeUnderTestClassLoaderMarker;
import com.zalviren.cover.launcher.LoadingPolicy;

import java.net.URL;

import javax.annotation.Nullable;

/** Class loader for code under test; asks its parent before loading a class itself. */
public class CodeUnderTestClassLoader extends LockingClassLoader
    implements CodeUnderTestClassLoaderMarker {
  public CodeUnderTestClassLoader(URL[] urls, @Nullable ClassLoader parent) {
    super(urls, parent);
  }

  public LoadingPolicy findPolicy(final String name) {
    // Parent-first delegation gives classes visible to the parent a single shared Class object.
    // This method is not final, so subclasses inherit or override it.
    return LoadingPolicy.DELEGATE_THEN_LOCAL;
  }
}
