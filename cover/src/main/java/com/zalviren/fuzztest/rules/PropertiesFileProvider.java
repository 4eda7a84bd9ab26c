/*
 * Rule that supplies a java.util.Properties loaded from a configured file. matches first defers to
 * the base rule, then opens and parses the file (resolved against the project root when relative)
 * and rejects the rule if reading fails. generate writes test code that constructs Properties,
 * rebuilds the path with Paths.get, opens a BufferedReader, loads from it and closes it. The
 * generated code keeps a relative path relative, so it resolves against the working directory when
 * the test runs, not against projectRoot. Reflective handles are resolved once in a static block.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.tir.Body;
import com.zalviren.tir.TestWriterFactory;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class PropertiesFileProvider extends Rule {

  private static final Logger logger =
      LoggerFactory.getLogger(PropertiesFileProvider.class);

  private static final Marker marker = LoggerFactory.getMarker();

  /**
   * supportsType compares with equals, so only exactly Properties qualifies.
   */
  public static final TypeFactory propertiesType =
      TypeFactory.of(Properties.class);

  private static final ExecutableInvocation newPropertiesCall;

  private static final ExecutableInvocation newBufferedReaderCall;

  private static final ExecutableInvocation pathsGetCall;

  private static final ExecutableInvocation loadCall;

  private static final ExecutableInvocation closeCall;

  static {
    // These are standard-library members, so a lookup failure is turned into an AssertionError
    // that fails class initialisation.
    try {
      newPropertiesCall =
          ExecutableInvocation.of(Properties.class.getConstructor());
      pathsGetCall =
          ExecutableInvocation.of(
              Paths.class.getMethod(
                  "get",
                  String.class,
                  String[].class));
      newBufferedReaderCall =
          ExecutableInvocation.of(
              Files.class.getMethod(
                  "newBufferedReader",
                  Path.class));
      loadCall =
          ExecutableInvocation.of(
              Properties.class.getMethod(
                  "load",
                  Reader.class));
      // Looked up on Closeable, so close is invoked through that interface.
      closeCall =
          ExecutableInvocation.of(
              Closeable.class.getDeclaredMethod("close"));
    } catch (final NoSuchMethodException e) {
      throw new AssertionError("Standard library method not found", e);
    }
  }

  /**
   * May be absolute or relative; matches resolves a relative value against the project root.
   */
  private final Path propertiesPath;

  protected PropertiesFileProvider(
      final ClassLoaderTypes types,
      final Predicate<ContextView> matcher,
      @Nullable final Path methodTypePredicate,
      final String ruleName,
      final Path propertiesPath) {
    super(types, matcher, methodTypePredicate, ruleName);

    this.propertiesPath = propertiesPath;
  }

  @Override
  protected final boolean supportsType(final TypeFactory clazz) {
    return clazz.equals(PropertiesFileProvider.propertiesType);
  }

  @Override
  public final boolean matches(
      final ContextView ruleInput,
      final Path projectRoot) {
    // The base-rule check runs first, so contexts that cannot match never cause file I/O.
    if (!super.matches(ruleInput, projectRoot)) {
      return false;
    }

    final Path pathToCheck =
        this.propertiesPath.isAbsolute()
            ? this.propertiesPath
            : projectRoot.resolve(this.propertiesPath);

    // The parsed Properties is discarded; only whether the file opens and loads matters. An
    // IOException, such as a missing or unreadable file, is logged and makes the rule not match.
    try (final BufferedReader reader = Files.newBufferedReader(pathToCheck)) {
      new Properties().load(reader);
      PropertiesFileProvider.logger.info(
          PropertiesFileProvider.marker,
          "Found properties file: {}",
          pathToCheck);
    } catch (final IOException e) {
      PropertiesFileProvider.logger.info(
          PropertiesFileProvider.marker,
          "Unable to read properties file: {}",
          pathToCheck,
          e);
      return false;
    }

    return true;
  }

  @Override
  protected final Body generate(
      final ReferenceType type,
      final ContextView ruleInput) {
    final TestWriterFactory writerFactory =
        TestWriterFactory.create(this.classLoaderProvider);
    // Declared first so the variable exists before load writes into it.
    final MatcherExpression properties =
        writerFactory
            .construct(PropertiesFileProvider.newPropertiesCall)
            .asVariable();

    final MatcherExpression pathToLoad;
    if (this.propertiesPath.isAbsolute()) {
      // An absolute path goes in whole as the first argument with an empty String array, e.g.
      // Paths.get("/etc/app.properties", new String[0]).
      pathToLoad =
          writerFactory
              .invokeStatic(
                  PropertiesFileProvider.pathsGetCall,
                  writerFactory
                      .literal(propertiesPath.toString())
                      .inlined(),
                  writerFactory.newArray(ModelAttributeNames.STRING))
              .asVariable();
    } else {
      // A relative path is split into its name elements, e.g. conf/app.properties becomes "conf"
      // and "app.properties". The first element becomes the first argument and the rest fill the
      // array, giving Paths.get("conf", {"app.properties"}).
      final List<Expression> pathParts =
          StreamSupport.stream(propertiesPath.spliterator(), false)
              .map(Path::toString)
              .map(writerFactory::literal)
              .map(Expression::inlined)
              .collect(Collectors.toList());
      final Expression firstPart = pathParts.remove(0);
      pathToLoad =
          writerFactory
              .invokeStatic(
                  PropertiesFileProvider.pathsGetCall,
                  firstPart,
                  writerFactory
                      .newArrayFromList(firstPart.type(), pathParts)
                      .inlined())
              .asVariable();
    }

    final MatcherExpression bufferedReader =
        writerFactory
            .invokeStatic(PropertiesFileProvider.newBufferedReaderCall, pathToLoad)
            .asVariable();

    // Loads into the properties variable created above, through the reader variable.
    writerFactory
        .invoke(
            PropertiesFileProvider.loadCall,
            properties,
            bufferedReader)
        .asVariable();

    // Closes the reader after loading so the generated test releases the file.
    writerFactory
        .invoke(PropertiesFileProvider.closeCall, bufferedReader)
        .asVariable();

    // The body's value is the loaded Properties variable.
    return writerFactory.build(properties);
  }

  @Override
  public String toString() {
    // Renders as, e.g., "code properties-file type==<type> && <matcher> => conf/app.properties".
    return String.format(
        "%s properties-file type==%s && %s => %s",
        this.ruleName,
        PropertiesFileProvider.propertiesType,
        this.matcher,
        this.propertiesPath);
  }
}
