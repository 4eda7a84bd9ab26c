package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ParseResult;
import com.zalviren.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.expr.AnnotationExpr;

import javax.annotation.Nullable;

/** Action that annotates the test class, unless it already has an annotation of that name. */
final class ClassAnnotationAction extends ChangeSetAction<AnnotationExpr> {

  ClassAnnotationAction(CodeGenerationCommand command) {
    super(command);
  }

  @Override
  ParseResult<AnnotationExpr> parseSnippet(
      JavaParser parser, String body, @Nullable TestMerger merger) {
    return parser.parseAnnotation(body);
  }

  @Override
  void applyTo(@Nullable TestMerger merger) {
    assert merger != null : "Can't call getTestClassDeclaration when no processing is active";
    ClassOrInterfaceDeclaration testClass = merger.getClassDeclaration();
    if (!testClass.getAnnotationByName(getNode().getNameAsString()).isPresent()) {
      insertSorted(testClass.getAnnotations(), getNode());
    }
  }
}
