package com.zalviren.cover.launcher;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Groups of package prefixes; each tests whether a class name lies in one of its packages. */
public enum Packages implements Predicate<String> {
  STANDARD_LIBRARY(
      "java",
      "javax",
      "org.ietf.jgss",
      "org.omg.CORBA",
      "org.omg.CORBA_2_3",
      "org.omg.CosNaming",
      "org.omg.Dynamic",
      "org.omg.DynamicAny",
      "org.omg.IOP",
      "org.omg.Messaging",
      "org.omg.PortableInterceptor",
      "org.omg.PortableServer",
      "org.omg.SendingContext",
      "org.omg.stub.java.rmi",
      "org.w3c.dom",
      "org.xml.sax",
      "com.oracle",
      "jdk",
      "org.jcp.xml.dsig",
      "sun",
      "com.sun.accessibility.internal.resources",
      "com.sun.activation.registries",
      "com.sun.awt",
      "com.sun.beans",
      "com.sun.corba.se",
      "com.sun.demo.jvmti.hprof",
      "com.sun.imageio",
      "com.sun.istack.internal",
      "com.sun.java",
      "com.sun.java_cup.internal.runtime",
      "com.sun.jmx",
      "com.sun.jndi",
      "com.sun.management",
      "com.sun.media.sound",
      "com.sun.naming.internal",
      "com.sun.net",
      "com.sun.nio",
      "com.sun.org",
      "com.sun.rmi.rmid",
      "com.sun.rowset",
      "com.sun.security",
      "com.sun.swing.internal.plaf",
      "com.sun.tracing",
      "com.sun.xml.internal",
      // GraalVM
      "org.graalvm"
      ),
  SHARED_JAR(
      "com.zalviren.cover.launcher",
      "com.zalviren.cover.agent",
      "com.zalviren.fuzztest.shared"
      ),

  SPRING_ISOLATION_JAR("com.zalviren.spring.isolation"),
  SPRING_FRAMEWORK("org.springframework"),
  /**
   * Overlaps SHARED_JAR and SPRING_ISOLATION_JAR, since every com.zalviren package matches here
   * too.
   */
  COVER("com.zalviren");

  private final Pattern pattern;

  /**
   * Quoting keeps the dots in prefixes literal, and the trailing dot is required. Example: "java"
   * matches "java.util.List" but not "javafx.scene.Node".
   */
  Packages(String... packagePrefix) {
    // Matches any of the prefixes at the start of the name, followed by a dot
    String disjunction = Arrays
        .stream(packagePrefix)
        .map(Pattern::quote)
        .collect(Collectors.joining("|", "^(", ")\\."));
    this.pattern = Pattern.compile(disjunction);
  }

  @Override
  public boolean test(String className) {
    // The ^ anchor limits find() to the start of the name; a bare prefix such as "java", or a
    // class with no package, never matches.
    return pattern.matcher(className).find();
  }
}
