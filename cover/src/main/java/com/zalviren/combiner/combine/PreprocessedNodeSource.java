package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.combiner.location.CodeGenerationLocation;
import com.zalviren.combiner.location.PreExistingCodeGenerationLocation;
import com.zalviren.combiner.location.SourcePosition;
import com.zalviren.combiner.changes.MethodChange;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ParseResult;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * A {@link ChangeSetAction} whose snippet is a whole method declaration, tagged with the method
 * group when one is present. Once parsed, it may be retrieved using {@link #getNode()}. During
 * application, the {@link #applyTo} method obtains the {@code TypeDeclaration} being modified by
 * calling {@link TestMerger#getClassDeclaration()}.
 */
public abstract class PreprocessedNodeSource extends ChangeSetAction<MethodDeclaration> {
  private final SymbolSolverFactory parseContext;
  private final Consumer<MethodGroup> onParsed;
  private final Optional<MethodGroup> existingGroup;

  PreprocessedNodeSource(
      CodeGenerationCommand source,
      SymbolSolverFactory parseContext,
      AtomicReference<MethodGroup> loader,
      Optional<MethodGroup> methodGroup) {
    super(source);
    this.parseContext = parseContext;
    this.existingGroup = methodGroup;
    // Publishes a method group into the shared reference supplied by the creator.
    this.onParsed = loader::set;
  }

  @Override
  final ParseResult<MethodDeclaration> parseSnippet(
      JavaParser parser, String body, @Nullable TestMerger merger) {
    // The group is published before parsing, so even a failed parse leaves it set. With no group
    // the reference is left untouched.
    this.existingGroup.ifPresent(this.onParsed);
    ParseResult<MethodDeclaration> parsed = parser.parseMethodDeclaration(body);
    // Tags the parsed method with its group so later passes and method-reference resolution can
    // read it.
    parsed
        .getResult()
        .ifPresent(
            method -> this.existingGroup.ifPresent(group -> method.setData(DataKeys.METHOD_GROUP, group)));
    return parsed;
  }

  @Override
  final MethodChange buildResult(@Nullable TestMerger merger) {
    CodeGenerationLocation scope;
    CodeGenerationLocation location = getLocation();
    SourcePosition relativeTo = location.getRelativePosition();
    // If we have a location hint, keep it together with the kind
    if (relativeTo.isValid()) {
      scope = new PreExistingCodeGenerationLocation(getKind(), relativeTo);
    } else {
      scope = getKind();
    }
    // Only a marked action with a merger reports the class and method name. Being marked implies
    // setNode was called, so getNode is non-null here.
    if (isMarked() && merger != null) {
      return new MethodChange(scope, merger.getClassName(), getNode().getNameAsString(), this);
    }
    return new MethodChange(scope);
  }

  @Override
  final void applyTo(@Nullable TestMerger merger) {
    assert merger != null : "Can't call getTestClassDeclaration when no processing is active";

    TypeDeclaration<?> declaration = merger.getClassDeclaration();

    CodeGenerationLocation location = getLocation();
    SourcePosition relativeTo = location.getRelativePosition();

    // With a valid hint, the node is placed by relative position. Otherwise the naming strategy
    // picks the place.
    if (relativeTo.isValid()) {
      insertSorted(declaration.getMembers(), getNode());
    } else {
      merger.getTypeRegistry().insert(getNode(), declaration.getMembers());
    }
  }

  /**
   * Get the kind of code generation location that we use when no "location hint" (e.g., for a new
   * method).
   */
  abstract BasicCodeGenerationLocation getKind();
}
