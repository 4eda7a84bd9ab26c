package com.zalviren.analysis.advice.interfaces;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Tells the callbacks through which a framework lets a configuration class configure it. The
 * framework calls them once at start-up, with its own registries and builders.
 */
public final class FrameworkConfigCallbacks {

  /** Internal names of the framework types whose void instance methods are such callbacks. */
  private static final List<String> CONFIGURERS = Arrays.asList(
      "org/springframework/web/servlet/config/annotation/WebMvcConfigurer",
      "org/springframework/web/servlet/config/annotation/WebMvcConfigurerAdapter",
      "org/springframework/web/reactive/config/WebFluxConfigurer",
      "org/springframework/security/config/annotation/web/configuration/WebSecurityConfigurerAdapter",
      "org/springframework/web/socket/config/annotation/WebSocketConfigurer",
      "org/springframework/boot/web/servlet/support/SpringBootServletInitializer");

  private FrameworkConfigCallbacks() {}

  /**
   * Whether the method is a void instance method (not a constructor) of a class that directly
   * extends or implements one of the framework's configurer types.
   */
  public static boolean isConfigCallback(MethodNode method, ClassNode classNode) {
    return (method.access & Opcodes.ACC_STATIC) == 0
        && !method.name.equals("<init>")
        && Type.getReturnType(method.desc) == Type.VOID_TYPE
        && Stream.concat(Stream.of(classNode.superName), classNode.interfaces.stream())
            .anyMatch(CONFIGURERS::contains);
  }
}
