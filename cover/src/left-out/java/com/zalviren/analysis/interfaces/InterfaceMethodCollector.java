/*
 * Adds to a class's advice the instance methods it inherits from interfaces. This happens only for
 * a non-trivial class whose supertypes include the marker interface. The TestabilityContext
 * supplies the supertype map, keyed by source name. Each qualifying interface method is copied
 * into a new MethodAdvice marked ShouldBeTested and registered on the ClassInfo. A static helper
 * separately checks a ClassNode's runtime-visible annotations for the marker annotation.
 */
package com.zalviren.analysis.interfaces;

import com.zalviren.analysis.TestabilityContext;
import com.zalviren.advice.ClassInfo;
import com.zalviren.advice.MethodAdvice;
import com.zalviren.advice.ProjectClassNode;
import com.zalviren.analysis.testability.TestabilityReason;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.lang.KnownTypes;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;

public final class InterfaceMethodCollector {

  private static final Logger log = LoggerFactory.getLogger(InterfaceMethodCollector.class);

  /**
   * Shared KnownTypes instance that supplies the marker annotation and marker interface names
   * compared against below.
   */
  private static final KnownTypes helper = KnownTypes.INSTANCE;

  /**
   * Source of the supertype map for a class; set by the constructor and read on every
   * addInterfaceMethods call.
   */
  private TestabilityContext context;

  public InterfaceMethodCollector(TestabilityContext context) {
    this.context = context;
  }
  /**
   * Converts each runtime-visible annotation's descriptor to a dotted class name and compares it
   * with the marker annotation's source name; a null annotation list yields false.
   */
  public static boolean hasVisibleAnnotation(ClassNode classNode) {
    return Optional.ofNullable(classNode.visibleAnnotations)
        .map(
            annotations ->
                annotations.stream()
                    .anyMatch(
                        annotation ->
                            Type.getType(annotation.desc)
                                .getClassName()
                                .equals(helper.markerAnnotation().getSourceName())))
        .orElse(false);
  }

  /**
   * Keys a method by name and descriptor, paired with its raw access flags.
   */
  private static Pair<MethodSignature, Integer> methodKeyWithAccess(MethodNode m) {
    return Pair.of(MethodSignature.of(m.name, m.desc), m.access);
  }

  private static Stream<MethodNode> methodsOf(Pair<ProjectClassNode, Optional<ProjectClassNode>> t) {
    return t.second.get().methods.stream();
  }

  public final void addInterfaceMethods(String currentClass, ClassInfo classInfo) {
    // The supertype map is looked up twice, once for the gate and once for the stream. Object is
    // dropped before the interface check, and constructors, static initializers, and static and
    // private members are filtered out, so a static factory on an interface is never added.
    Stream<Map.Entry<MethodSignature, MethodAdvice>> interfaceMethods =
        classInfo.trivial
                || !context
                    .getSupertypes(currentClass, classInfo)
                    .containsKey(helper.markerInterface().getSourceName())
            ? Stream.empty()
            : context
                .getSupertypes(currentClass, classInfo)
                .entrySet()
                .stream()
                .filter(supertype -> !Object.class.getCanonicalName().equals(supertype.getKey()))
                .filter(supertype -> Modifier.isInterface(supertype.getValue().access))
                .flatMap(supertype -> supertype.getValue().getMethods().entrySet().stream())
                .filter(
                    method ->
                        !method.getKey().isConstructor()
                            && !method.getKey().isStaticInitializer()
                            && !Modifier.isStatic(method.getValue().access)
                            && !Modifier.isPrivate(method.getValue().access));
    // Every field except testability is copied from the inherited advice, so an interface method
    // is added as ShouldBeTested whatever its own advice says.
    interfaceMethods.forEach(methodEntry -> {
      MethodAdvice tmpAdvice =
          new MethodAdvice.Builder()
              .testability(TestabilityReason.ShouldBeTested)
              .owner(methodEntry.getValue().owner)
              .descriptor(methodEntry.getValue().descriptor)
              .annotations(methodEntry.getValue().annotations)
              .lineNumber(methodEntry.getValue().lineNumber)
              .parameterNames(methodEntry.getValue().parameterNames)
              .exceptions(methodEntry.getValue().exceptions)
              .signature(methodEntry.getValue().signature)
              .sourceFile(methodEntry.getValue().sourceFile)
              .deprecated(methodEntry.getValue().deprecated)
              .access(methodEntry.getValue().access)
              .bridge(methodEntry.getValue().bridge)
              .build();
      // Registered under the same signature key the interface declared it with.
      classInfo.addMethod(methodEntry.getKey(), tmpAdvice);
    });
  }
}
