package com.zalviren.fuzztest.parsing;

import com.zalviren.buddy.SourceBuddy;
import com.zalviren.combiner.parser.ParsedCompilationUnit;
import com.zalviren.combiner.parser.ParserContext;
import com.zalviren.combiner.parser.names.NameResolver;
import com.zalviren.combiner.parser.names.ResolvedType;
import com.zalviren.cover.commons.annotations.AnnotationNames;
import com.zalviren.cover.commons.classloading.FieldInfo;
import com.zalviren.cover.commons.classloading.ParsedTestClass;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.paths.PathUtils2;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.tir2jdt.NameTemplate;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.FieldDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.VariableDeclarator;
import com.zalviren.shaded.com.github.javaparser.ast.expr.AnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.ClassExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.Expression;
import com.zalviren.shaded.com.github.javaparser.ast.expr.MemberValuePair;
import com.zalviren.shaded.com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.zalviren.shaded.com.github.javaparser.ast.expr.StringLiteralExpr;
import com.zalviren.shaded.com.github.javaparser.ast.type.ArrayType;
import com.zalviren.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.zalviren.shaded.com.github.javaparser.ast.type.Type;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Utility class for parsing existing test files.
 *
 * <p>This class uses JavaParser directly to extract annotations from existing test files.
 * Fully-qualified class names are resolved with the NameResolver.
 */
public final class TestFileParser {

  private static final Logger logger = LoggerFactory.getLogger(TestFileParser.class);

  private TestFileParser() {
    // Utility class
  }

  /**
   * Determines the file path where a test class would be generated based on the class namer.
   *
   * @param configuration The configuration containing output directory settings
   * @param className The class name to get the test file path for
   * @param sourceBuddy The source information (may be null)
   * @return The file path where the test would be generated
   */
  public static Path getTestFilePath(Configuration configuration, ClassName className, SourceBuddy sourceBuddy) {
    // Try to use the test class name known from the source information first
    if (sourceBuddy != null) {
      // The source information gives only a simple test class name, so it is placed in the tested
      // class's package before the path is resolved.
      Optional<String> sourcePath = sourceBuddy.getSourceInfo(className).getTestClassName();
      if (sourcePath.isPresent()) {
        // Build the test class name in the class's package
        String testClassName = ClassName.of(
            className.getPackageName().orElse(""),
            sourcePath.get()
        ).getSourceName();
        return PathUtils2.resolveSourceFile(configuration.getTestOutputDirectory(), testClassName);
      }
    }

    // Fallback: use the class name template
    NameTemplate classNamer =
        NameTemplate.parse(configuration.getClassScheme(), NameTemplate.Purpose.ClassName);
    // This path is taken when no source information was given or it has no test class name
    // recorded.
    String testClassName = classNamer.instantiate(Collections.singletonMap(
        "CLASS_NAME", className.getOutermostClassName().getSimpleClassName()));
    
    // Build full path
    String packageName = className.getPackageName().orElse("");
    // A class in the default package has an empty package name, so no leading dot is added;
    // "FooTest" stays "FooTest", and in "com.acme" it becomes "com.acme.FooTest".
    String fullClassName = packageName.isEmpty() ? testClassName : packageName + "." + testClassName;

    return PathUtils2.resolveSourceFile(configuration.getTestOutputDirectory(), fullClassName);
  }

  /**
   * Parses an existing test file and extracts relevant test annotations using JavaParser.
   *
   * @param testFilePath The path to the test file
   * @param context The parser context to use
   * @return A ParsedTestClass containing discovered annotations, or empty if file doesn't exist or can't be parsed
   */
  public static Optional<ParsedTestClass> parseExistingTest(Path testFilePath, ParserContext context) {
    // Check if file exists
    if (!Files.exists(testFilePath)) {
      logger.debug("Test file does not exist: {}", testFilePath);
      return Optional.empty();
    }

    // Directories and other non-regular paths are treated like a missing file and give an empty
    // result.
    if (!Files.isRegularFile(testFilePath)) {
      logger.debug("Test file path is not a regular file: {}", testFilePath);
      return Optional.empty();
    }

    // Every failure from here on gives an empty result, so callers cannot tell an unreadable or
    // unparsable file from an absent one. Only the log message differs.
    try {
      // Parse the compilation unit using the given context
      ParsedCompilationUnit parsedUnit = ParsedCompilationUnit.parse(
          context, testFilePath, false);

      // Get all annotations from the test class declaration
      Set<AnnotationExpr> classAnnotations = parsedUnit.getTypeAnnotations();

      // Extract annotation information directly from JavaParser AST
      Map<ClassName, String> annotations = new LinkedHashMap<>();
      // An annotation maps to an empty Optional when the annotation is present but its runner or
      // extension class could not be resolved.
      Map<ClassName, Optional<ClassName>> runners = new LinkedHashMap<>();
      Map<String, FieldInfo> fields = new LinkedHashMap<>();

      // Extract annotation FQ names and arguments directly from AST
      for (AnnotationExpr annotationExpr : classAnnotations) {
        // The source text keeps its arguments, e.g. "@RunWith(SpringRunner.class)".
        String annotationSource = annotationExpr.toString();

        // Get the fully qualified name
        Optional<String> fullyQualifiedName = getQualifiedAnnotationName(annotationExpr);
        // An annotation whose name does not resolve is left out of both the annotations and the
        // runners map.
        if (!fullyQualifiedName.isPresent()) {
          logger.trace("Could not resolve fully-qualified name for annotation: {}", annotationSource);
          continue;
        }

        ClassName annotationClassName = ClassName.parse(fullyQualifiedName.get());

        // Store annotation info
        annotations.put(annotationClassName, annotationSource);

        logger.trace("Found annotation: {} -> {} (source: {})",
            annotationExpr.getNameAsString(), fullyQualifiedName.get(), annotationSource);

        // Extract runner/extension class for @RunWith and @ExtendWith
        boolean isRunOrExtendWith =
            annotationClassName.equals(ClassName.parse("org.junit.runner.RunWith"))
                || annotationClassName.equals(
                    ClassName.parse("org.junit.jupiter.api.extension.ExtendWith"));
        if (isRunOrExtendWith) {
          Expression arg = null;
          // "@RunWith(X.class)" is the single-member form and "@ExtendWith(value = X.class)" is
          // the normal form. A marker annotation leaves arg null.
          if (annotationExpr instanceof SingleMemberAnnotationExpr) {
            arg = ((SingleMemberAnnotationExpr) annotationExpr).getMemberValue();
          } else if (annotationExpr instanceof NormalAnnotationExpr) {
            for (MemberValuePair pair : ((NormalAnnotationExpr) annotationExpr).getPairs()) {
              if (pair.getNameAsString().equals("value")) {
                arg = pair.getValue();
                break;
              }
            }
          }

          // Only a single class literal is resolved. An array such as "{A.class, B.class}", or a
          // failure at any resolution step, gives an empty runner.
          Optional<ClassName> runner =
              arg instanceof ClassExpr
                      && ((ClassExpr) arg).getType() instanceof ClassOrInterfaceType
                  ? NameResolver.resolveType(((ClassExpr) arg).getType().asClassOrInterfaceType())
                      .flatMap(NameResolver::qualify)
                      .map(ResolvedType::toString)
                      .map(ClassName::parse)
                  : Optional.empty();

          // Store the runner (or empty if we couldn't extract it)
          runners.put(annotationClassName, runner);

          logger.trace("Extracted runner/extension class for {}: {}",
              fullyQualifiedName.get(),
              runner.map(ClassName::toString).orElse("(unresolved)"));
        }
      }

      // Extract field information for qualifier matching
      for (FieldDeclaration fieldDecl : parsedUnit.getFieldDeclarations().values()) {
        // Annotations belong to the declaration, so "@Named("a") Foo x, y;" gives x and y the same
        // qualifiers and qualifier value.
        for (VariableDeclarator variable : fieldDecl.getVariables()) {
          String fieldName = variable.getNameAsString();

          // Get the fully qualified type name
          Optional<String> fullyQualifiedType = getQualifiedTypeName(variable.getType());
          // A field whose type does not resolve is skipped, even if it carries qualifiers.
          if (!fullyQualifiedType.isPresent()) {
            logger.trace("Could not resolve fully-qualified name for field type: {} (field: {})",
                variable.getType().asString(), fieldName);
            continue;
          }

          // Extract qualifier annotations and their full source text (including arguments)
          Map<ClassName, String> qualifiers = new LinkedHashMap<>();
          // If several named qualifiers are present, the last one processed decides the value.
          Optional<String> qualifierValue = Optional.empty();

          for (AnnotationExpr annotation : fieldDecl.getAnnotations()) {
            Optional<String> annotationQualifiedName = getQualifiedAnnotationName(annotation);
            if (!annotationQualifiedName.isPresent()) {
              logger.trace("Could not resolve fully-qualified name for field annotation: {}",
                  annotation.toString());
              continue;
            }

            ClassName annotationClassName = ClassName.parse(annotationQualifiedName.get());

            String annotationSource = annotation.toString();
            qualifiers.put(annotationClassName, annotationSource);
            logger.trace("Found field annotation on {}: {} (source: {})",
                fieldName, annotationQualifiedName.get(), annotationSource);

            // Extract NamedQualifier value if present
            boolean isNamedQualifier =
                annotationClassName.equals(AnnotationNames.INSTANCE.qualifierAnnotation())
                    || annotationClassName.equals(ClassName.parse("javax.inject.Named"))
                    || annotationClassName.equals(ClassName.parse("jakarta.inject.Named"));
            if (isNamedQualifier) {
              Expression arg = null;
              if (annotation instanceof SingleMemberAnnotationExpr) {
                arg = ((SingleMemberAnnotationExpr) annotation).getMemberValue();
              } else if (annotation instanceof NormalAnnotationExpr) {
                for (MemberValuePair pair :
                    ((NormalAnnotationExpr) annotation).getPairs()) {
                  if (pair.getNameAsString().equals("value")) {
                    arg = pair.getValue();
                    break;
                  }
                }
              }

              // Only a string literal yields a value. A constant reference or other expression
              // resets the value to empty, even if an earlier annotation had set it.
              qualifierValue =
                  arg instanceof StringLiteralExpr
                      ? Optional.of(((StringLiteralExpr) arg).asString())
                      : Optional.empty();
              logger.trace("Extracted qualifier value for field {}: {}",
                  fieldName, qualifierValue);
            }
          }

          // Create FieldInfo if there are qualifiers
          if (!qualifiers.isEmpty()) {
            FieldInfo fieldInfo =
                new FieldInfo(
                    fieldName,
                    fullyQualifiedType.get(),
                    qualifiers,
                    qualifierValue);
            fields.put(fieldName, fieldInfo);
            logger.trace("Recorded field info: {}", fieldInfo);
          }
        }
      }

      // Create ParsedTestClass
      ParsedTestClass parsedTestClass = ParsedTestClass.of(annotations, runners, fields);

      logger.debug("Parsed existing test class at {}: found {} annotations",
          testFilePath, parsedTestClass.annotationCount());
      return Optional.of(parsedTestClass);

    } catch (IOException e) {
      logger.debug("Failed to read test file: {}", testFilePath, e);
      return Optional.empty();
    } catch (Exception e) {
      logger.debug("Failed to parse test file: {}", testFilePath, e);
      return Optional.empty();
    }
  }

  /**
   * Get the fully-qualified name of an annotation.
   * Uses the NameResolver for consistent name resolution.
   *
   * @param annotationExpr The annotation expression
   * @return The fully-qualified name, or empty if it couldn't be resolved
   */
  private static Optional<String> getQualifiedAnnotationName(AnnotationExpr annotationExpr) {
    // The name is taken as written and resolved. An empty result means NameResolver could not
    // resolve or qualify it.
    return NameResolver.resolveName(annotationExpr.getName())
        .flatMap(NameResolver::qualify)
        .map(ResolvedType::toString);
  }

  /**
   * Get the fully-qualified name of a type.
   * Uses the NameResolver for consistent name resolution.
   * Handles generic type arguments by resolving their names recursively.
   *
   * @param type The type
   * @return The fully-qualified type name (including generic type arguments if present), or empty if it couldn't be resolved
   */
  private static Optional<String> getQualifiedTypeName(Type type) {
    // The result is built recursively. For example, "List<Foo>" becomes
    // "java.util.List<com.acme.Foo>" and "Foo[][]" becomes "com.acme.Foo[][]".
    if (type instanceof ClassOrInterfaceType) {
      ClassOrInterfaceType classType = (ClassOrInterfaceType) type;
      Optional<String> baseType = NameResolver.resolveType(classType)
          .flatMap(NameResolver::qualify)
          .map(ResolvedType::toString);

      // If the outer type does not resolve, the whole type is empty, even when its arguments would
      // resolve.
      if (!baseType.isPresent()) {
        return Optional.empty();
      }

      // Check if this type has generic type arguments
      Optional<?> typeArgs = classType.getTypeArguments();
      if (typeArgs.isPresent()) {
        // Recursively resolve each type argument
        List<String> resolvedArgs = new ArrayList<>();
        // An argument that does not resolve keeps its written text, so the result is still present
        // but may be only partly qualified.
        for (Type arg : (NodeList<Type>) typeArgs.get()) {
          Optional<String> resolvedArg = getQualifiedTypeName(arg);
          // If an argument can't be resolved, fall back to asString()
          resolvedArgs.add(resolvedArg.orElse(arg.asString()));
        }

        // Construct the full type with resolved arguments
        String fullType = baseType.get() + "<" + String.join(", ", resolvedArgs) + ">";
        return Optional.of(fullType);
      } else {
        return baseType;
      }
    } else if (type instanceof ArrayType) {
      // Handle array types by recursively resolving the component type
      ArrayType arrayType = (ArrayType) type;
      Optional<String> componentType = getQualifiedTypeName(arrayType.getComponentType());
      if (componentType.isPresent()) {
        return Optional.of(componentType.get() + "[]");
      } else {
        return Optional.empty();
      }
    } else {
      // For primitive types, void, var, etc., just return the asString
      return Optional.of(type.asString());
    }
  }

}
