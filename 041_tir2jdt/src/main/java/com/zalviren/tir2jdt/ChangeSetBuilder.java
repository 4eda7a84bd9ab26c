package com.zalviren.tir2jdt;

import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the test class that a {@link TestSourceTranslator} built into the changes that the
 * combiner merges into a test class file: first the class (package, imports and the empty class),
 * then its annotations and superclass, its fields, the test method and the helper methods.
 */
final class ChangeSetBuilder {

  private ChangeSetBuilder() {}

  static List<CodeGenerationCommand> buildChanges(
      final TestSourceTranslator generator, final CompilationUnit unit, final ASTRewrite rewrite) {
    final AST ast = unit.getAST();
    final TypeDeclaration type = generator.getTypeDeclaration();

    // The class alone: its modifiers without annotations, no superclass and no members.
    final CompilationUnit classUnit = ast.newCompilationUnit();
    if (generator.getPackageDeclaration() != null) {
      classUnit.setPackage(
          (PackageDeclaration) ASTNode.copySubtree(ast, generator.getPackageDeclaration()));
    }
    for (final ImportDeclaration declaration : generator.getImports()) {
      classUnit.imports().add(ASTNode.copySubtree(ast, declaration));
    }
    final TypeDeclaration emptyClass = ast.newTypeDeclaration();
    emptyClass.setName(ast.newSimpleName(type.getName().getIdentifier()));
    for (final Object modifier : type.modifiers()) {
      if (!(modifier instanceof Annotation)) {
        emptyClass.modifiers().add(ASTNode.copySubtree(ast, (ASTNode) modifier));
      }
    }
    classUnit.types().add(emptyClass);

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
        changes.add(CodeGenerationCommand.ofField(declaration.toString()));
      }
    }
    // The translator adds the test method first; setup methods and copied helpers follow it.
    boolean first = true;
    for (final Object declaration : type.bodyDeclarations()) {
      if (declaration instanceof MethodDeclaration) {
        changes.add(first
            ? CodeGenerationCommand.ofTestMethod(declaration.toString())
            : CodeGenerationCommand.ofHelperMethod(declaration.toString()));
        first = false;
      }
    }
    return changes;
  }
}
