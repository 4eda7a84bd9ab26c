/*
 * Loads code under test with the same parent-first policy as CodeUnderTestClassLoader, and also
 * defines classes from bytes handed in at runtime. defineInstrumentedClass defines such a class
 * and records its bytes under its class-file path. getResourceAsStream then serves those recorded
 * bytes instead of the copy found on the URLs. Both constructors turn on assertions for classes
 * this loader defines.
 */
package com.zalviren.cover.classloading;

import com.zalviren.cover.commons.classloading.Classpath;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class loader is similar to {@link CodeUnderTestClassLoader} except that it has a way to
 * inject class files at runtime.
 */
public final class InMemoryClassLoader extends CodeUnderTestClassLoader {
  /**
   * Keys are slash-separated class-file paths such as "com/x/Foo.class". An entry is added only
   * after defineClass succeeds, so a repeated define that throws LinkageError keeps the first
   * bytes.
   */
  private final Map<String, byte[]> definedClasses = new LinkedHashMap<>();

  public static InMemoryClassLoader ofClasspath(final Classpath classpath) {
    return ofUrls(classpath.toUrls());
  }

  public static InMemoryClassLoader ofUrls(final URL... urls) {
    return new InMemoryClassLoader(urls);
  }

  public static InMemoryClassLoader ofUrlsWithParent(
      final ClassLoader parent, final URL... urls) {
    return new InMemoryClassLoader(urls, parent);
  }

  private InMemoryClassLoader(final URL[] urls) {
    super(urls, ClassLoader.getSystemClassLoader());
    // Sets the loader-wide default, so assert statements run in classes defined afterwards unless
    // a class- or package-specific setting overrides it.
    this.setDefaultAssertionStatus(true);
  }

  private InMemoryClassLoader(final URL[] urls, final ClassLoader parent) {
    super(urls, parent);
    this.setDefaultAssertionStatus(true);
  }

  @Override
  public final void addURL(final URL url) {
    super.addURL(url);
  }

  public final Class<?> defineInstrumentedClass(
      final String name, final byte[] bytes, final boolean attachXrays) {
    // For example, "com.x.Foo" becomes "com/x/Foo.class".
    final String classFileName = name.replace('.', '/').concat(".class");
    // The original class file's URL, if found, becomes the CodeSource location of the defined
    // class; otherwise the class gets a null code source.
    final URL url = getResource(classFileName);
    CodeSource codeSource = null;
    if (url != null) {
      codeSource = new CodeSource(url, (CodeSigner[]) null);
    }
    try {
      final Class<?> definedClass = super.defineClass(name, bytes, 0, bytes.length, codeSource);
      definedClasses.put(classFileName, bytes);
      return definedClass;
    } catch (LinkageError failure) {
      throw failure;
    }
  }

  @Override
  public final InputStream getResourceAsStream(final String name) {
    // Each call wraps the stored array in a fresh stream, so callers read independently and see
    // the defined bytes rather than the on-disk file.
    if (definedClasses.containsKey(name)) {
      return new ByteArrayInputStream(definedClasses.get(name));
    }
    return super.getResourceAsStream(name);
  }
}
