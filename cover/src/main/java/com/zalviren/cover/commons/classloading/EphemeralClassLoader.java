package com.zalviren.cover.commons.classloading;

import com.zalviren.cover.agent.readwrite.CodeUnderTestClassLoaderMarker;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.SecureClassLoader;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

/** Class loader that defines classes and finds resources using the resources of another loader. */
public class EphemeralClassLoader extends SecureClassLoader
    implements CodeUnderTestClassLoaderMarker {
  /**
   * Used only for lookups; classes are defined by this loader, not by resources.
   */
  private final ClassLoader resources;

  private static String getClassFileName(String name) {
    // For example, a.b.C$D becomes a/b/C$D.class.
    return name.replace('.', '/').concat(".class");
  }

  private static byte[] getContent(URL url) throws IOException {
    final URLConnection connection = url.openConnection();
    try (InputStream is = connection.getInputStream()) {
      return IOUtils.toByteArray(is);
    } finally {
      // This closes the jar opened for this read so its file handle is released.
      if (connection instanceof JarURLConnection) {
        ((JarURLConnection) connection).getJarFile().close();
      }
    }
  }

  /**
   * @param resources the class loader providing access to the resources that are the body of this
   *     class loader.
   */
  public EphemeralClassLoader(ClassLoader resources) {
    // The default parent, the system class loader, is asked first, so findClass only sees names
    // that the parent cannot load.
    this.resources = resources;
  }

  /**
   * Constructor with an explicit parent loader.
   *
   * @param resources the class loader providing access to the resources that are the body of this
   *     class loader.
   * @param parent the parent loader passed to the super class.
   */
  EphemeralClassLoader(ClassLoader resources, ClassLoader parent) {
    super(parent);
    this.resources = resources;
  }

  private void definePackageIfNecessary(String className) {
    int lastDotIndex = className.lastIndexOf('.');
    // Classes in the default package need no package definition.
    if (lastDotIndex < 0) {
      return;
    }
    final String pkgname = className.substring(0, lastDotIndex);
    // definePackage throws if the package already exists, hence this check.
    if (getPackage(pkgname) == null) {
      // Define the package without any specification or implementation details
      definePackage(pkgname, null, null, null, null, null, null, null);
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    final String classFileName = getClassFileName(name);
    final URL url = resources.getResource(classFileName);
    if (url == null) {
      throw new ClassNotFoundException(name);
    }

    byte[] content;
    try {
      content = getContent(url);
    } catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
    definePackageIfNecessary(name);
    // The protection domain location is the resource URL, and no signers are recorded.
    final CodeSource codeSource = new CodeSource(url, (CodeSigner[]) null);
    return defineClass(name, content, 0, content.length, codeSource);
  }

  @Nullable
  @Override
  protected URL findResource(String name) {
    final URL url = resources.getResource(name);
    if (url == null) {
      return null;
    }
    try {
      // The URL is rebuilt from protocol, host, port and file, so it uses the default handler for
      // its protocol and any fragment is dropped.
      return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }
}
