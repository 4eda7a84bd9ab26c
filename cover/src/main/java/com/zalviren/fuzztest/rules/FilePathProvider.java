/*
 * Generates test code that builds a file location under the JVM temp directory for parameters
 * typed Path, File, URI or URL. generateValues looks up the requested raw class in a static
 * converter map. Each converter writes statements through a TestWriter, and all of them start from
 * createTempFilePath: File and URI chain toFile or toUri on that path, and URL chains toURL on the
 * URI. A matched type yields one ObjectProviderResult tagged with the constructor's stepIndex, and
 * an unmatched type yields an empty list. The reflective call handles are resolved once at class
 * load and shared by every instance.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.commons.function.StreamUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.context.ContextMarker;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TestWriterFactory;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;

public final class FilePathProvider
    extends AbstractValueProvider<ContextMarker> {

  /**
   * Handle for System.getProperty(String), used to read "java.io.tmpdir" in the generated code.
   */
  private static final ExecutableInvocation getPropertyCall =
      ExecutableInvocation.of(
          ReflectionUtils.getDeclaredMethod(
              System.class,
              "getProperty",
              String.class));

  /**
   * Paths.get takes its trailing parts as a String array, so callers must pass an array expression
   * even when there is only one extra part.
   */
  private static final ExecutableInvocation pathsGetCall =
      ExecutableInvocation.of(
          ReflectionUtils.getDeclaredMethod(
              Paths.class,
              "get",
              String.class,
              String[].class));

  private static final ExecutableInvocation pathToFileCall =
      ExecutableInvocation.of(
          ReflectionUtils.getDeclaredMethod(
              Path.class,
              "toFile"));

  private static final ExecutableInvocation pathToUriCall =
      ExecutableInvocation.of(
          ReflectionUtils.getDeclaredMethod(
              Path.class,
              "toUri"));

  private static final ExecutableInvocation uriToUrlCall =
      ExecutableInvocation.of(
          ReflectionUtils.getDeclaredMethod(
              URI.class,
              "toURL"));

  /**
   * Keys are raw classes looked up by exact equality, so a subclass or implementation of these
   * types finds no converter. The map is filled in insertion order and then wrapped unmodifiable.
   */
  private static Map<Class<?>, Function<TestWriter, Expression>> converters;

  static {
    final Map<Class<?>, Function<TestWriter, Expression>> map =
        new LinkedHashMap<>();
    map.put(Path.class, FilePathProvider::createTempFilePath);
    map.put(File.class, FilePathProvider::createFile);
    map.put(URI.class, FilePathProvider::createUri);
    map.put(URL.class, FilePathProvider::createUrl);
    converters = Collections.unmodifiableMap(map);
  }

  /**
   * Passed unchanged into every result this provider returns.
   */
  private final int stepIndex;

  public FilePathProvider(
      final int stepIndex,
      final ClassLoaderTypes types) {
    super(types);

    this.stepIndex = stepIndex;
  }

  @Override
  protected final Class<?> getValueClass() {
    return ContextMarker.class;
  }

  /**
   * Emits the getProperty("java.io.tmpdir") call bound as a variable, then returns an unassigned
   * Paths.get(tmpdir, new String[]{"test.txt"}) expression that callers can chain on, giving a
   * path like <tmpdir>/test.txt.
   */
  @VisibleForTesting
  static Expression createTempFilePath(
      final TestWriter writerFactory) {
    final MatcherExpression property =
        writerFactory
            .invokeStatic(
                FilePathProvider.getPropertyCall,
                writerFactory.literal("java.io.tmpdir").inlined())
            .asVariable();
    return writerFactory.invokeStatic(
        FilePathProvider.pathsGetCall,
        property,
        writerFactory.newArray(
            ModelAttributeNames.STRING,
            writerFactory.literal("test.txt")));
  }

  /**
   * The empty argument array reflects that toFile takes no parameters.
   */
  @VisibleForTesting
  static Expression createFile(final TestWriter writerFactory) {
    return writerFactory.invoke(
        FilePathProvider.pathToFileCall,
        FilePathProvider.createTempFilePath(writerFactory),
        new Expression[] {});
  }

  /**
   * Chains toUri on a fresh temp path, so each call emits its own getProperty statement.
   */
  @VisibleForTesting
  static Expression createUri(final TestWriter writerFactory) {
    return writerFactory.invoke(
        FilePathProvider.pathToUriCall,
        FilePathProvider.createTempFilePath(writerFactory),
        new Expression[] {});
  }

  /**
   * Goes through createUri because only URI offers toURL. A URL therefore costs three emitted
   * steps: the tmpdir lookup, then toUri, then toURL.
   */
  @VisibleForTesting
  static Expression createUrl(final TestWriter writerFactory) {
    return writerFactory.invoke(
        FilePathProvider.uriToUrlCall,
        FilePathProvider.createUri(writerFactory),
        new Expression[] {});
  }

  /**
   * The cast requires a TypeFactory and throws ClassCastException for other Term kinds. An absent
   * raw class becomes a null key, which finds no entry, so ofNullable yields an empty stream and
   * the method returns an empty list. Each converter gets its own TestWriterFactory so that
   * statements from different results never mix. For example, raw class File selects createFile
   * and yields a one-element list.
   */
  @Override
  protected final List generateValues(
      final Term type,
      final ContextMarker data) {
    return StreamUtils.ofNullable(
        FilePathProvider.converters.get(
            ((TypeFactory) type).rawClass().orElse(null)))
        .map(
            c -> {
              final TestWriterFactory writerFactory =
                  TestWriterFactory.create(this.types);
              return new ObjectProviderResult(
                  writerFactory.build(c.apply(writerFactory)),
                  this.stepIndex,
                  this);
            })
        .collect(Collectors.toList());
  }
}
