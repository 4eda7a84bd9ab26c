/*
 * Carries an extends clause from a generated snippet into the merged test class. parseSnippet
 * returns null when the merger has no types or the class already extends the same type. It throws
 * when the class already extends a different type, and otherwise parses the type text. applyTo
 * then appends the parsed node to the class's extends list.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.changes.CombinerException;
import com.zalviren.combiner.combine.resolution.NodeCopier;
import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ParseResult;
import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;

import javax.annotation.Nullable;

public class SuperTypeMerger extends ChangeSetAction<ClassOrInterfaceType> {

  SuperTypeMerger(CodeGenerationCommand command) {
    super(command);
  }

  @Override
  @Nullable
  final ParseResult<ClassOrInterfaceType> parseSnippet(
      JavaParser javaParser, String typeToParse, @Nullable TestMerger existingTestMerger) {
    // Asserts run only with -ea; without them a null merger fails with NullPointerException here.
    assert existingTestMerger != null : "Can't call getTestClassDeclaration when no processing is active";
    if (existingTestMerger.getTypes().isEmpty()) {
      return null;
    }

    ClassOrInterfaceDeclaration declaration = existingTestMerger.getClassDeclaration();
    // Compared as printed text of a copy, so "Base<Foo>" matches only an identical printed form.
    boolean matchExisting =
            declaration
                .getExtendedTypes()
                .stream()
                .map(NodeCopier::copy)
                .map(Node::toString)
                .anyMatch(typeToParse::equals);

    if (matchExisting) {
      return null;
    }

    NodeList<ClassOrInterfaceType> extendedTypes = declaration.getExtendedTypes();
    // Any supertype still present differs from typeToParse, so adding another would give the class
    // two superclasses.
    if (extendedTypes.isNonEmpty()) {
      throw new CombinerException("Trying to merge classes with incompatible superclasses");
    }

    return javaParser.parseClassOrInterfaceType(typeToParse);
  }

  @Override
  final void applyTo(@Nullable TestMerger mergerToUpdate) {
    assert mergerToUpdate != null : "Can't call getTestClassDeclaration when no processing is active";
    ClassOrInterfaceDeclaration classDeclaration = mergerToUpdate.getClassDeclaration();
    // getNode holds the type returned by parseSnippet; when that was null no node is added.
    classDeclaration.addExtendedType(getNode());
  }
}
