/*
 * Static helpers that work on raw text or on a parsed JDT CompilationUnit of a generated test
 * class. They clean up the text before parsing, insert a package, replace throws clauses, resolve
 * imports, migrate JUnit 4/5 imports and split a class into one source per test. The tree-editing
 * methods change the unit in place and read only its first top-level type. addMissingImports gets
 * the names to resolve from TypeCollector and uses ImportOrder to pick among the ClassFinder's
 * candidates.
 */
package com.zalviren.cover.remote_ai.client.rewrite;

import com.zalviren.analysis.ClassFinder;
import com.zalviren.combiner.parser.JavaSourceParser;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.functional.Predicates;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers that clean up and rewrite generated Java test source.
 */
public final class SourceRewriter {
  private SourceRewriter() {
  }

  /**
   * Keeps the text from the first "import " on, or failing that from the first "public class ";
   * e.g. "Here you go:\nimport a.B;..." becomes "import a.B;...". A package line before the
   * imports is cut too, which is why ensurePackage runs after parsing.
   */
  public static String stripPreamble(final String s) {
    int index = s.indexOf("import ");
    if (index >= 0) {
      return s.substring(index);
    }
    index = s.indexOf("public class ");
    if (index >= 0) {
      return s.substring(index);
    }
    // With assertions disabled, input containing neither marker is returned unchanged.
    assert false : "failed to identify preamble";
    return s;
  }

  /**
   * Drops anything after the last closing brace.
   */
  public static String trimAfterLastBrace(final String s) {
    // lastIndexOf gives -1 when there is no brace, so end is 0 and the result is empty; e.g.
    // "class A {}\nHope this helps" becomes "class A {}".
    final int end = s.lastIndexOf("}") + 1;
    return s.substring(0, end);
  }

  /**
   * Adds a declaration only when the name is non-empty and the unit has none; an existing package
   * is never replaced.
   */
  public static void ensurePackage(final CompilationUnit unit, final String generatedPackage) {
    if (!generatedPackage.isEmpty() && unit.getPackage() == null) {
      final PackageDeclaration packageDeclaration = unit.getAST().newPackageDeclaration();
      packageDeclaration.setName(unit.getAST().newName(generatedPackage));
      unit.setPackage(packageDeclaration);
    }
  }

  /**
   * Resolves each type-like name in the first top-level type that no remaining import covers, and
   * appends an import for it. The unit must have a package declaration, because its name is read
   * without a check.
   */
  static void addMissingImports(final CompilationUnit unit, final ClassFinder finder) {
    final List<ImportDeclaration> imports = unit.imports();
    final TypeCollector typeCollector = new TypeCollector();
    final TypeDeclaration clazz = (TypeDeclaration) unit.types().get(0);
    final Set<Type> collected = typeCollector.collectTypes(clazz);
    final String packageName = unit.getPackage().getName().getFullyQualifiedName();
    // Remove non-static imports from the top-level package so the correct ones can be added below.
    final String ownerPackage = Stream.of(packageName.split("\\.")).limit(2).collect(Collectors.joining("."));
    imports.removeIf(i -> !i.isStatic()
                          && i.getName().getFullyQualifiedName().startsWith(ownerPackage));

    // Candidates are collected types whose printed form is not the tail of any import, reduced to
    // base names and deduplicated. TypeCollector also turns plain identifiers such as variable
    // names into types, so many candidates match no class and get no import.
    for (final String simpleName :
        collected.stream()
            .filter(t -> imports.stream()
                             .noneMatch(i -> i.getName().getFullyQualifiedName()
                                                 .endsWith("." + t.toString())))
            // Generic and array types are imported by their base type.
            .map(SourceRewriter::baseTypeName)
            .collect(StreamCollectors.toSet())) {

      // Matches a top-level class by its simple name, or a nested class by its $ form; e.g.
      // "Entry" matches "java.util.Map$Entry".
      final Predicate<String> classNameMatches =
          className -> className.equals(simpleName)
                || className.endsWith("." + simpleName)
                || className.endsWith("$" + simpleName);

      final Predicate<String> notSunClass =
          className -> !className.startsWith("sun.");

      final Predicate<String> notComSunClass =
          className -> !className.startsWith("com.sun.");

      // Classes under sun. and com.sun. are never candidates.
      final Predicate<String> filter =
          Predicates.allOf(classNameMatches,
              notSunClass,
              notComSunClass);

      // java.lang.Object joins the finder's results and passes the filter only for the name
      // Object. min is empty when nothing matches, and then no import is added.
      final Optional<String> resolved =
          Stream
              .concat(
                  finder.findClasses(filter).stream(),
                  Stream.of(Object.class.getName()).filter(filter))
              // Prefer the unit's own package, then java.lang, then the top-level package.
              .min(ImportOrder.create(packageName, ownerPackage));
      // A class in the unit's own package or in java.lang needs no import; e.g. with package
      // "com.acme.t", "com.acme.t.Helper" for Helper is skipped.
      final boolean needsImport =
          resolved.isPresent()
              && !resolved.get().equals(packageName + "." + simpleName)
              && !resolved.get().equals("java.lang." + simpleName);

      // A nested class is imported even from the unit's own package, since its simple name alone
      // is not in scope there.
      final boolean isNestedClass =
          resolved.isPresent() && ClassName.ofString(resolved.get()).getEnclosingClassName() != null;

      // resolved.get() is reached only when resolved is present, because both flags require it.
      if (needsImport || isNestedClass) {
        final ClassName resolvedClass = ClassName.ofString(resolved.get());
        final String qualifiedClassName = resolvedClass.getQualifiedClassName();
        final ImportDeclaration importDeclaration = newImport(unit, qualifiedClassName);

        imports.add(importDeclaration);
      }
    }
  }

  /**
   * Tries in order: an import whose full name or simple class name equals the base name, the name
   * as written, the name in the unit's package with dots turned into $, and the same under
   * java.lang. The result is empty when the finder reports none of these as available.
   */
  public static Optional<ClassName> resolveType(
      final SimpleType type, final CompilationUnit unit, final ClassFinder finder) {
    final String typeName = baseTypeName(type);
    final List<ImportDeclaration> importDeclarations = unit.imports();
    final Optional<ImportDeclaration> maybeImportDecl =
        importDeclarations.stream()
            .filter(
                (final ImportDeclaration importDecl) -> {
                  final String fqn = importDecl.getName().getFullyQualifiedName();
                  return fqn.equals(typeName)
                      || ClassName.ofString(fqn).getSimpleClassName().equals(typeName);
                })
            .findFirst();
    if (maybeImportDecl.isPresent()) {
      return Optional.of(
          ClassName.ofString(
              maybeImportDecl.get().getName().getFullyQualifiedName()));
    }

    // A unit without a package declaration is treated as the default package, written as an empty
    // string.
    final Optional<PackageDeclaration> maybePackageDecl = Optional.ofNullable(unit.getPackage());
    final String packageName =
        maybePackageDecl
            .map(packageDecl -> packageDecl.getName().getFullyQualifiedName())
            .orElse("");

    final ClassName candidateId =
        ClassName.ofString(typeName);

    if (finder.isAvailable(candidateId, packageName)) {
      return Optional.of(candidateId);
    }

    // Dotted names are tried as nested classes; e.g. "Outer.Inner" in package "p" becomes
    // "p.Outer$Inner". In the default package the name is tried unchanged.
    final String nestedName =
        typeName.replace(".", "$");
    final ClassName nestedFqn =
        ClassName.ofString(
            packageName.equals("")
            ? typeName
            : packageName + "." + nestedName);

    if (finder.isAvailable(nestedFqn, packageName)) {
      return Optional.of(nestedFqn);
    }

    // This step also uses the $ form, so "Thread.State" is tried as "java.lang.Thread$State".
    final ClassName javaLangFqn =
        ClassName.ofString("java.lang." + nestedName);

    if (finder.isAvailable(javaLangFqn, packageName)) {
      return Optional.of(javaLangFqn);
    }

    return Optional.empty();
  }

  /**
   * Strips array dimensions and type arguments from a type.
   */
  static String baseTypeName(final Type type) {
    Type base = type;
    // Unwraps until the type is neither an array nor parameterized; e.g. List<String>[] gives the
    // element type List<String>, then the base type List, so "List" is returned.
    for (; ; ) {
      if (base.isArrayType()) {
        base = ((ArrayType) base).getElementType();
      } else if (base.isParameterizedType()) {
        base = ((ParameterizedType) base).getType();
      } else {
        return base.toString();
      }
    }
  }

  /**
   * Makes every method declare only {@code throws Exception}.
   */
  static void replaceThrownExceptions(final CompilationUnit unit) {
    final AST ast = unit.getAST();
    // Only methods declared directly in the first top-level type change; methods of nested or
    // anonymous classes keep their clauses. A method that had no throws clause gains one.
    final TypeDeclaration clazz = (TypeDeclaration) unit.types().get(0);
    for (final MethodDeclaration method : clazz.getMethods()) {
      final List<Type> exceptions = method.thrownExceptionTypes();
      exceptions.clear();
      exceptions.add(ast.newSimpleType(ast.newName("Exception")));
    }
  }

  /**
   * Moves JUnit imports to the enabled framework: either JUnit 4 feature maps Jupiter names to
   * JUnit 4, and otherwise the Jupiter feature maps the reverse; with neither enabled nothing
   * changes. Only imports named exactly as a listed class move, so a static on-demand import of
   * org.junit.Assert.* is migrated but a single-member import such as
   * org.junit.Assert.assertEquals is not.
   */
  static void migrateJUnitImports(final CompilationUnit unit, final Configuration configuration) {
    final List<ImportDeclaration> importDeclarations = unit.imports();
    final LinkedHashSet<ImportDeclaration> redundant = new LinkedHashSet<>();
    final LinkedHashSet<ImportDeclaration> added = new LinkedHashSet<>();

    // The JUnit 4 check comes first, so it wins when a JUnit 4 feature and the Jupiter feature are
    // both enabled.
    if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12) ||
            configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT4_13)) {
      importDeclarations.forEach(declaration -> {
        migrateImport(unit, declaration,
                "org.junit.jupiter.api.Test", "org.junit.Test",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.jupiter.api.Assertions", "org.junit.Assert",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.jupiter.api.BeforeAll", "org.junit.BeforeClass",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.jupiter.api.BeforeEach", "org.junit.Before",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.jupiter.api.AfterAll", "org.junit.AfterClass",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.jupiter.api.AfterEach", "org.junit.After",
                redundant, added);
      });
    } else if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)) {
      importDeclarations.forEach(declaration -> {
        migrateImport(unit, declaration,
                "org.junit.Test", "org.junit.jupiter.api.Test",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.Assert", "org.junit.jupiter.api.Assertions",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.BeforeClass", "org.junit.jupiter.api.BeforeAll",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.Before", "org.junit.jupiter.api.BeforeEach",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.AfterClass", "org.junit.jupiter.api.AfterAll",
                redundant, added);
        migrateImport(unit, declaration,
                "org.junit.After", "org.junit.jupiter.api.AfterEach",
                redundant, added);
      });
    }

    // Edits are gathered in the two sets and applied only after iteration, so the list is not
    // changed while forEach walks it; replacements go at the end of the list.
    importDeclarations.removeAll(redundant);
    importDeclarations.addAll(added);
  }

  private static void migrateImport(
      final CompilationUnit unit, final ImportDeclaration declaration,
      final String sourcePrefix, final String destinationPrefix,
      final LinkedHashSet<ImportDeclaration> redundant,
      final LinkedHashSet<ImportDeclaration> added) {
    // The comparison is exact equality, so org.junit.Before does not catch org.junit.BeforeClass.
    if (declaration.getName().getFullyQualifiedName().equals(sourcePrefix)) {
      redundant.add(declaration);
      // Since the whole name equals sourcePrefix, replace yields destinationPrefix itself.
      final String newName =
          declaration.getName().getFullyQualifiedName()
              .replace(sourcePrefix, destinationPrefix);
      final ImportDeclaration newTest = newImport(unit, newName);
      // A static import stays static, and an on-demand import stays on demand.
      newTest.setStatic(declaration.isStatic());
      newTest.setOnDemand(declaration.isOnDemand());
      added.add(newTest);
    }
  }

  /**
   * Creates a detached non-static, single-type import for name in the unit's AST; callers must
   * insert it into the import list.
   */
  private static ImportDeclaration newImport(final CompilationUnit unit,
                                             final String name) {
    final ImportDeclaration importDeclaration = unit.getAST().newImportDeclaration();
    importDeclaration.setName(unit.getAST().newName(name));
    return importDeclaration;
  }

  /**
   * Each returned string holds the class with all its non-test members plus exactly one test,
   * placed after the other members, and the strings follow declaration order.
   */
  public static List<String> extractTestMethods(final String testContentSource) {
    final CompilationUnit compilationUnit =
        new JavaSourceParser().parse(
            AST.JLS8,
            testContentSource,
            CompilationUnit.class);
    // Only marker annotations count, so a test annotated @Test(timeout = 100) is not found, while
    // any marker ending in Test, such as @ParameterizedTest, is.
    final List<MethodDeclaration> testMethods =
        (List<MethodDeclaration>) ((TypeDeclaration) compilationUnit.types().get(0))
            .bodyDeclarations()
            .stream()
            .filter(o -> o instanceof MethodDeclaration)
            // Test methods are those with a marker annotation whose name ends in Test.
            .filter(o -> ((MethodDeclaration) o).modifiers()
                .stream()
                .anyMatch(
                    modifier -> modifier instanceof MarkerAnnotation
                          && (((MarkerAnnotation) modifier))
                              .getTypeName()
                              .getFullyQualifiedName()
                              .endsWith("Test")))
            .collect(Collectors.toList());
    ((TypeDeclaration) compilationUnit.types().get(0)).bodyDeclarations().removeAll(testMethods);

    final List<String> testsIndividual = new ArrayList<>();
    // The unit serves as a template: each test is added, printed and removed again, so afterwards
    // the unit has no test methods.
    for (final MethodDeclaration test : testMethods) {
      ((TypeDeclaration) compilationUnit.types().get(0)).bodyDeclarations().add(test);
      testsIndividual.add(compilationUnit.toString());
      ((TypeDeclaration) compilationUnit.types().get(0))
          .bodyDeclarations()
          .remove(test);
    }
    // Empty when the class has no matching test methods.
    return testsIndividual;
  }
}
