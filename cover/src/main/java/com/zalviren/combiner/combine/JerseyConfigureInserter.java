/*
 * Ensures a Jersey test class has a configure() method. When a framework is given and the unit's
 * first type directly extends one of two Jersey test base classes by simple name, the unit is
 * cloned. If no configure method is found in the clone, one built from the supplied method group
 * is added to the clone's first type. In every other case the original unit is returned untouched.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.combine.resolution.SymbolResolverFactory;
import com.zalviren.cover.commons.frameworks.JerseyFramework;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class JerseyConfigureInserter implements UnitStage {

  private final SymbolResolverFactory resolverFactory;

  private final Supplier<MethodGroup> methodGroupSupplier;

  @Nullable private final JerseyFramework testClass;

  public JerseyConfigureInserter(
      SymbolResolverFactory resolverFactory,
      Supplier<MethodGroup> methodGroupSupplier,
      @Nullable JerseyFramework testClass) {
    this.resolverFactory = resolverFactory;
    this.methodGroupSupplier = methodGroupSupplier;
    this.testClass = testClass;
  }

  @Override
  public final CompilationUnit transform(CompilationUnit node) {
    // With no framework the stage does nothing.
    if (this.testClass == null) {
      return node;
    }

    // No type declared in the unit.
    if (node.getTypes().isEmpty()) {
      return node;
    }

    ClassOrInterfaceDeclaration type = (ClassOrInterfaceDeclaration) node.getType(0);
    List<String> extendedNames =
        type.getExtendedTypes().stream()
            .map(NodeWithSimpleName::getNameAsString)
            .collect(Collectors.toList());

    // the below if handles the special case for the jersey testNG framework
    if (!extendedNames.contains(JerseyFramework.JERSEY_TEST.getClassName())
        && !extendedNames.contains(
            JerseyFramework.JERSEY_TESTNG_CONTAINER_PER_METHOD_TEST.getClassName())) {
      return node;
    }

    // Next, copy the unit and look for a configure() method
    CompilationUnit clone = node.clone();
    // findAll searches the whole clone, so a configure method in any type, nested ones included,
    // counts as present.
    Optional<MethodDeclaration> found =
        clone
            .findAll(MethodDeclaration.class)
            .stream()
            .filter(n -> JerseyConfigureMethods.isConfigureMethod(this.testClass, n))
            .findFirst();

    // if nothing is found, create the new method.
    // We know this test class extends a Jersey test base class at this point
    if (!found.isPresent()) {
      // The supplier must yield a method group; buildConfigureMethod asserts it is non-null.
      MethodDeclaration configureMethod =
          JerseyConfigureMethods.buildConfigureMethod(this.testClass, this.methodGroupSupplier);
      this.resolverFactory.addMember(clone.getType(0), configureMethod);
    }

    // The clone is returned even when nothing was added.
    return clone;
  }
}
