/*
 * Adds an annotation to each test-method change whose parsed node carries a method group. The
 * annotation lists every method of that group as signature strings and is skipped when already
 * present. It is built from its qualified name, passed to the resolver factory, then attached;
 * transform leaves the unit unchanged.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.combine.resolution.SymbolResolverFactory;
import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.cover.commons.reflect.MethodsUnderTestAnnotation;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.shaded.com.github.javaparser.StaticJavaParser;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.Expression;
import com.zalviren.shaded.com.github.javaparser.ast.expr.Name;
import com.zalviren.shaded.com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.StringLiteralExpr;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Adds a method resolver annotation to each test method that has a method group. */
public final class TestMethodAnnotationPass implements TestRewriter {
  /**
   * Set once in the static block from the annotation's qualified class name.
   */
  private static final String annotationName;
  private final SymbolResolverFactory rewriter;

  static {
    annotationName = MethodsUnderTestAnnotation.CLASS_NAME.getQualifiedClassName();
  }

  public TestMethodAnnotationPass(SymbolResolverFactory rewriter) {
    this.rewriter = rewriter;
  }

  @Override
  public final CompilationUnit transform(CompilationUnit node) {
    return node;
  }

  @Nullable
  @Override
  public final ChangeSetAction process(
      BasicCodeGenerationLocation kind, ChangeSetAction changeSet) {
    // We only need to process the test methods. Everything else is untouched.
    if (kind != BasicCodeGenerationLocation.TEST_METHOD || changeSet.getNode() == null) {
      // Other kinds, or an action with no parsed node, pass through unchanged.
      return changeSet;
    }
    MethodDeclaration test = (MethodDeclaration) changeSet.getNode();

    // Skip if there is a resolver atribute
    boolean needsAnnotation = test.getAnnotations().stream()
            .noneMatch(n -> n.getNameAsString().equals(annotationName));

    // Existing annotations are compared by the name as written, so only one spelled with the full
    // qualified name counts as already present.
    if (needsAnnotation && test.containsData(DataKeys.METHOD_GROUP)) {
      MethodGroup group = test.getData(DataKeys.METHOD_GROUP);

      // Add the annotation with accumulated method refs as string literals.
      NodeList<Expression> targets =
          group
              .getMethods().stream()
              .map(MethodIdentifier::toJbmcSignature)
              .map(StringLiteralExpr::new)
              .collect(Collectors.toCollection(NodeList::new));

      Name name = StaticJavaParser.parseName(annotationName);
      // Example: a group of two methods yields an array initializer of two string literals, in the
      // order getMethods returns; an empty group yields {}.
      ArrayInitializerExpr value = new ArrayInitializerExpr(targets);
      SingleMemberAnnotationExpr annotation = new SingleMemberAnnotationExpr(name, value);
      // The annotation is resolved before it is added to the method.
      rewriter.resolve(annotation);
      test.addAnnotation(annotation);
    }
    // The same action is returned, with its node changed in place.
    return changeSet;
  }
}
