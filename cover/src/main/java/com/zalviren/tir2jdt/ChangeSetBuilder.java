package com.zalviren.tir2jdt;

import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.cover.jvmdependant.JDTUtils;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Splits the test class that a {@link TestSourceTranslator} built into the changes that the
 * combiner merges into a test class file: first the class (package, imports and the empty class),
 * then its annotations and superclass, its fields, the test method and the helper methods. Each
 * part is taken from the formatted source, so the section comments stay in the methods.
 */
final class ChangeSetBuilder {

  private ChangeSetBuilder() {}

  static List<CodeGenerationCommand> buildChanges(
      final TestSourceTranslator generator, final CompilationUnit unit, final ASTRewrite rewrite) {
    final String source =
        new TestCaseSourceBuilder.SourceRenderer(generator, rewrite, unit, "\n").format();
    final ASTParser parser =
        ASTParser.newParser(JDTUtils.getLatestSupportedJavaLanguageSpecificationVersion());
    // Parsed at the latest source level, which the test's static imports need.
    final Map<String, String> options = JavaCore.getOptions();
    JavaCore.setComplianceOptions(JavaCore.latestSupportedJavaVersion(), options);
    parser.setCompilerOptions(options);
    parser.setSource(source.toCharArray());
    final CompilationUnit parsed = (CompilationUnit) parser.createAST(null);
    final TypeDeclaration type = (TypeDeclaration) parsed.types().get(0);

    // The class alone: the unit without the class's annotations, superclass and members.
    final AST ast = parsed.getAST();
    final CompilationUnit classUnit = (CompilationUnit) ASTNode.copySubtree(ast, parsed);
    final TypeDeclaration emptyClass = (TypeDeclaration) classUnit.types().get(0);
    emptyClass.modifiers().removeIf(Annotation.class::isInstance);
    emptyClass.setSuperclassType(null);
    emptyClass.setJavadoc(null);
    emptyClass.bodyDeclarations().clear();

    final List<CodeGenerationCommand> changes = new ArrayList<>();
    changes.add(CodeGenerationCommand.ofClass(classUnit.toString()));
    for (final Object modifier : type.modifiers()) {
      if (modifier instanceof Annotation) {
        changes.add(CodeGenerationCommand.ofClassAnnotation(modifier.toString()));
      }
    }
    if (type.getSuperclassType() != null) {
      changes.add(CodeGenerationCommand.ofSuperclass(type.getSuperclassType().toString()));
    }
    for (final Object declaration : type.bodyDeclarations()) {
      if (declaration instanceof FieldDeclaration) {
        changes.add(CodeGenerationCommand.ofField(textOf(source, (ASTNode) declaration)));
      }
    }
    // The translator adds the test method first; setup methods and copied helpers follow it.
    boolean first = true;
    for (final Object declaration : type.bodyDeclarations()) {
      if (declaration instanceof MethodDeclaration) {
        final String text = textOf(source, (ASTNode) declaration);
        changes.add(first
            ? CodeGenerationCommand.ofTestMethod(text)
            : CodeGenerationCommand.ofHelperMethod(text));
        first = false;
      }
    }
    return changes;
  }

  private static String textOf(final String source, final ASTNode node) {
    return source.substring(node.getStartPosition(), node.getStartPosition() + node.getLength());
  }
}
