package com.zalviren.combiner.combine;

import com.zalviren.combiner.combine.symbols.AnnotationNames;
import com.zalviren.combiner.combine.symbols.NameIndexKey;
import com.zalviren.cover.commons.frameworks.JerseyFramework;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.shaded.com.github.javaparser.StaticJavaParser;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.util.function.Supplier;

/**
 * Recognises and builds the Jersey configure() method for a test class.
 */
public class JerseyConfigureMethods {

  /**
   * True if the given method can be assumed to be a {@code JerseyTest.configure()} method given the
   * context. In addition to syntactically checking the method name and signature, also ensure the
   * return type is consistent with the application type of the framework.
   *
   * @param testClass A description of the test class where the {@code candidate} method occurs.
   * @param candidate The method that might be the configure method.
   * @return True if the candidate method can be reliably treated as the target.
   */
  public static boolean isConfigureMethod(
      JerseyFramework testClass, MethodDeclaration candidate) {
    // All three must hold: the name is "configure", the return type's binary name equals the
    // framework application's, and there are no parameters. A primitive or void return type has no
    // class type, so it gives false.
    return candidate.getNameAsString().equals("configure")
        && candidate
            .getType()
            .toClassOrInterfaceType()
            .map(JerseyConfigureMethods::resolveTypeBinaryName)
            .map(testClass.getApplication().getBinaryClassName()::equals)
            .orElse(false)
        && candidate.getParameters().isEmpty();
  }

  /**
   * If the index lookup fails, the name as written with its scope is compared, e.g. an unresolved
   * "ResourceConfig" only matches a binary name spelled exactly so.
   */
  private static String resolveTypeBinaryName(ClassOrInterfaceType type) {
    return NameIndexKey.fromType(type)
        .flatMap(NameIndexKey::lookup)
        .map(AnnotationNames::toClassName)
        .map(ClassName::getBinaryClassName)
        .orElse(type.getNameWithScope());
  }

  /**
   * Build a configure() method that returns a {@code ResourceConfig} for the class of the method
   * group.
   *
   * @param testClass The test class where we might need to insert the configure method
   * @param methodGroupSupplier The {@link MethodGroup} supplier, which must be present.
   * @return The configure method
   */
  public static MethodDeclaration buildConfigureMethod(
      JerseyFramework testClass, Supplier<MethodGroup> methodGroupSupplier) {
    // The supplier is read only when a method must actually be built.
    MethodGroup methodGroup = methodGroupSupplier.get();
    assert methodGroup != null : "methodGroup must be present for JerseyConfigurePostPass";
    @SuppressWarnings("LineLength")
    String configure =
        "@Override "
            + "protected %s configure() {"
            + "  return new %s(%s.class);"
            + "}";

    // For a method group class Foo this yields roughly "@Override protected <Application>
    // configure() { return new <ResourceConfig>(Foo.class); }", using source names.
    return StaticJavaParser.parseMethodDeclaration(
        String.format(
            configure,
            testClass.getApplication().getQualifiedClassName(),
            JerseyFramework.JERSEY_RESOURCE_CONFIG.getQualifiedClassName(),
            methodGroup.getClassName()));
  }
}
