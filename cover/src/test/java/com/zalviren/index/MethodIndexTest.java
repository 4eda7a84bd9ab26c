package com.zalviren.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The exceptions the index reports for a method come from the method's own class file; the build
 * methods it finds for a class are those of the code under test that return it.
 */
class MethodIndexTest {

  /** Throws an undeclared runtime exception and declares a checked one. */
  public static class Reader {
    public int read(int at) throws IOException {
      if (at < 0) {
        throw new IllegalStateException("negative");
      }
      return at;
    }

    public int other() {
      throw new UnsupportedOperationException();
    }
  }

  @Test
  void thrownExceptionsAreWhatTheMethodDeclaresAndCreates() throws Exception {
    MethodIndex index = new MethodIndex(getClass().getClassLoader(), List.of(Reader.class.getName()),
        new MethodSpecification());
    assertEquals(List.of(IOException.class.getName(), IllegalStateException.class.getName()),
        index.thrownExceptions(MethodIdentifier.of(Reader.class.getMethod("read", int.class))));
  }

  public static class Widget {}

  public static class WidgetBuilder {
    public Widget build() {
      return new Widget();
    }

    public String toText() {
      return "";
    }
  }

  @Test
  void buildMethodsForAClassAreTheBuildersBuildMethods() throws Exception {
    MethodIndex index = new MethodIndex(getClass().getClassLoader(),
        List.of(Widget.class.getName(), WidgetBuilder.class.getName(), Reader.class.getName()),
        new MethodSpecification());
    assertEquals(List.of(MethodIdentifier.of(WidgetBuilder.class.getMethod("build"))),
        index.buildMethodsFor(Widget.class.getName()));
    assertEquals(List.of(), index.buildMethodsFor(Reader.class.getName()));
  }

  @Test
  void aClassWhoseMembersDoNotLinkIsNotThere(@TempDir Path dir) throws Exception {
    Path source = Files.writeString(dir.resolve("Lib.java"),
        "public class Lib { public Gone gone() { return null; } }\nclass Gone {}\n");
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", dir.toString(), source.toString()));
    Files.delete(dir.resolve("Gone.class"));
    MethodIndex index = new MethodIndex(new URLClassLoader(new URL[] {dir.toUri().toURL()},
        getClass().getClassLoader()), List.of("Lib", Widget.class.getName(),
        WidgetBuilder.class.getName()), new MethodSpecification());
    assertEquals(Map.of(), index.methodsOf("Lib"));
    assertEquals(1, index.buildMethodsFor(Widget.class.getName()).size());
  }
}
