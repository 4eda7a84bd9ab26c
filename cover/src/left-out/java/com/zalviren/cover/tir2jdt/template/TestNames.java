package com.zalviren.cover.tir2jdt.template;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.tir.ContextWriter;
import com.zalviren.tir.TestContext;
import com.zalviren.tir.model.code.members.ExecutableMember;
import com.zalviren.tir.summary.SummaryTerm;

import java.util.function.Predicate;

/** The computed names of class, method and test. */
public final class TestNames {

  public final String className;
  public final String methodName;
  public final String packageName;
  public final String displayName;
  public final String description;

  private String qualifiedSimpleName;

  private TestNames(
      String className,
      String methodName,
      String packageName,
      String qualifiedSimpleName,
      String displayName,
      String description) {
    this.className = className;
    this.methodName = methodName;
    this.packageName = packageName;
    this.qualifiedSimpleName = qualifiedSimpleName;
    this.displayName = displayName;
    this.description = description;
  }

  /**
   * @param contextWriter A context writer that handles the current node in the analysis.
   * @param classNameTemplate The template for generating the class name.
   * @param methodNameTemplate The template for generating the method name.
   * @return A {@link TestNames} representing a computed class name and method name.
   */
  public static TestNames create(
      final ContextWriter contextWriter,
      final ClassNameTemplate classNameTemplate,
      final MethodNameTemplate methodNameTemplate) {
    // Every name is derived from the first tested method and its declaring type.
    final ExecutableMember testedMethodMember = contextWriter.node.firstMethod();
    final TestContext initialContext = contextWriter.node.context();
    final ClassName cn = testedMethodMember.declaringType().className();
    final MethodIdentifier method = testedMethodMember.methodHandle();
    final String packageName = testedMethodMember.declaringType().packageName();
    String qualifiedSimpleClassName =
        testedMethodMember.declaringType().className().getSimpleName();
    // Walks the enclosing classes outward, prepending each. A class nested as Outer.Mid.Inner
    // yields "Outer.Mid.Inner".
    Class<?> subClass = testedMethodMember.declaringType().javaClass();
    while (ClassUtils.enclosingClass(subClass) != null) {
      subClass = ClassUtils.enclosingClass(subClass);
      qualifiedSimpleClassName =
          String.join(".", subClass.getSimpleName(), qualifiedSimpleClassName);
    }

    // Method names longer than 80 characters are too long.
    final Predicate<TestContext> nameTooLong =
        tryMethodName -> methodNameTemplate.name(cn, method, tryMethodName).length() > 80;
    // Keep shortening the name until it converges.
    TestContext newContext = initialContext;
    TestContext lastContext = initialContext;
    // Progress is judged by the number of summary terms, not by name length. A round that keeps
    // the count ends the loop, so the result may still exceed 80 characters.
    while (nameTooLong.test(newContext)) {
      lastContext = newContext;
      newContext = lastContext.transform(node -> node.map(SummaryTerm::shorten));

      // If the shortening did not work, stop.
      if (lastContext.summary().size() == newContext.summary().size()) {
        break;
      }
    }

    return new TestNames(
        classNameTemplate.name(cn, method, newContext),
        methodNameTemplate.name(cn, method, newContext),
        packageName,
        qualifiedSimpleClassName,
        methodNameTemplate.displayName(cn, method, newContext),
        methodNameTemplate.description(cn, method, newContext));
  }
}
