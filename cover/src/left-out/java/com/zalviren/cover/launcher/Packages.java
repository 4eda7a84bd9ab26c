package com.zalviren.cover.launcher;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Sets of packages used for distinguishing between our own code, the shared layer, and isolated
 * or delegated libraries like Spring.
 */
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
    "org.graalvm"
  ),

  /**
   * COVER's "com.zalviren" also matches every name in SHARED_JAR and SPRING_ISOLATION_JAR. A
   * caller telling these apart has to test the narrower sets first.
   */
  SHARED_JAR(
      "com.zalviren.cover.launcher",
      "com.zalviren.cover.agent",
      "com.zalviren.fuzztest.shared"
  ),
  SPRING_ISOLATION_JAR("com.zalviren.spring.isolation"),

  SPRING_FRAMEWORK("org.springframework"),

  // Cover internal packages
  COVER("com.zalviren");

  private final Pattern pattern;

  Packages(final String... args) {
    // Quoting keeps each dot literal, and the required trailing dot matches whole name segments
    // only. For example, COVER compiles to ^(\Qcom.diffblue\E)\. and matches "com.zalviren.x.Y"
    // but not "com.diffbluex.Y". Likewise "java" does not match "javafx.Foo".
    pattern = Pattern.compile(
        Arrays.stream(args).map(Pattern::quote).collect(Collectors.joining("|", "^(", ")\\."))
    );
  }

  @Override
  public final boolean test(final String arg) {
    // The ^ anchor makes find() a prefix test. A name in the default package, or an empty name,
    // matches no set.
    return pattern.matcher(arg).find();
  }
}
