package com.zalviren.cover.analysis.engine;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResultSpliterator;
import com.zalviren.cover.analysis.AnalysisStatistics;
import com.zalviren.cover.analysis.CombinerAnalysis;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.SingleMethodAnalysis;
import com.zalviren.cover.analysis.SkeletonAnalysisResult;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.listeners.TestCaseProductionListener;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.ExecutionContext;
import com.zalviren.cover.service.analyzer.AnalyzerApi;
import com.zalviren.cover.service.analyzer.AnalyzerConfig;
import com.zalviren.cover.service.analyzer.ServiceResult;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.body.BodyDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zalviren.tir2jdt.ChangeSetSink;
import com.zalviren.tir2jdt.RecordingListener;
import com.zalviren.tir2jdt.TestCaseProcessor;

import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Patch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * The analysis engine of a session whose analysis runs in the analyzer (in a service process or
 * in this process): it configures the analyzer with the session's settings and opens an analysis
 * request in the analyzer for the methods under test. The analyzer hands its results on as the
 * tests it wrote, which the session takes through {@link
 * AnalysisResultSpliterator#createSpliterator}: each result of a method group, with the change sets
 * that add its tests to their test classes.
 */
public final class FullAnalysisEngine implements AnalysisEngine {
  private final Configuration configuration;
  private final AnalyzerApi analyzer;
  private final Path outputBaseDir;

  public FullAnalysisEngine(final Configuration configuration,
                            final String module,
                            @Nullable final String engineType,
                            final AnalyzerApi analyzer,
                            @Nullable final Supplier<ClassLoader> classLoaderSupplier,
                            @Nullable final LogFiles logFiles,
                            @Nullable final CombinerSettings combiner,
                            @Nullable final Path outputPath) {
    this.configuration = configuration;
    this.analyzer = analyzer;
    final AnalyzerConfig config = new AnalyzerConfig(configuration);
    config.module = module;
    config.dummy = engineType;
    config.logLevel = LoggerFactory.getLoglevel().name();
    if (logFiles != null) {
      config.logFiles = new com.zalviren.cover.service.analyzer.grpc.LogFiles(
          logFiles.getUserLog().toString(), logFiles.getSupportLog().toString());
    }
    // The analyzer writes the tests into an output directory of its own, which the session reads
    // back as patches; a service takes it (and where the tests go) from this configuration.
    outputBaseDir = createOutputBaseDir();
    config.testSourcePath = outputBaseDir;
    config.workspaceMapping = primaryClasses(configuration, outputPath);
    analyzer.configureAnalysisDriver(config);
  }

  @Override
  public AnalysisResultSpliterator analyze(final MethodsUnderTest methodsUnderTest) {
    return new Request(analyzer.newAnalysisRequest(methodsUnderTest.methods));
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public void close() {}

  /** An analysis request open in the analyzer. */
  private final class Request extends AnalysisResultSpliterator {
    private final int requestId;

    Request(final int requestId) {
      this.requestId = requestId;
    }

    @Override
    public boolean tryAdvance(final Consumer<? super AnalysisResult> action) {
      throw new UnsupportedOperationException("The analyzer hands on written tests, not test cases");
    }

    /**
     * The results of the request for the session: the analyzer writes each test into a test class
     * of an output directory of its own and tells the change as a patch of that file.
     */
    @Override
    public Spliterator createSpliterator(final Map disabledSanitizersMap,
                                         @Nullable final Path testDestinationRoot,
                                         final ExecutionContext context) {
      return sessionResults(configuration, testDestinationRoot, outputBaseDir, (primaryClasses, output) ->
          analyzer.nextAnalysisResultAsPatch(requestId, primaryClasses, output));
    }

    @Override
    public void close() {
      analyzer.closeAnalysisRequest(requestId);
    }
  }

  /**
   * The results of an engine of this process: each item analysed in turn, and handed on to the
   * session by {@link #sessionResults(AnalysisResultSpliterator, Configuration, Path)}.
   *
   * @param items what the engine analyses, one result each
   * @param analysis the analysis of one item
   * @param configuration the configuration of that engine
   */
  public static <T> AnalysisResultSpliterator inProcessResults(
      final Iterator<T> items, final Function<T, AnalysisResult> analysis,
      final Configuration configuration) {
    return new AnalysisResultSpliterator() {
      @Override
      public boolean tryAdvance(final Consumer<? super AnalysisResult> action) {
        if (!items.hasNext()) {
          return false;
        }
        action.accept(analysis.apply(items.next()));
        return true;
      }

      @Override
      public Spliterator createSpliterator(final Map disabledSanitizersMap,
                                           @Nullable final Path testDestinationRoot,
                                           final ExecutionContext context) {
        return sessionResults(this, configuration, testDestinationRoot);
      }

      @Override
      public void close() {}
    };
  }

  /**
   * The session's results of an analysis in this process: the test cases of each result are
   * written as the analyzer writes them ({@link TestCaseProcessor}), and taken as the analyzer's.
   *
   * @param results the results of an engine of this process
   * @param configuration the configuration of that engine
   * @param testDestinationRoot where the tests of the project's classes go; without one, the
   *     configuration's test output directory
   */
  public static Spliterator<SkeletonAnalysisResult> sessionResults(
      final AnalysisResultSpliterator results, final Configuration configuration,
      @Nullable final Path testDestinationRoot) {
    return sessionResults(configuration, testDestinationRoot, createOutputBaseDir(), (primaryClasses, outputBaseDir) -> {
      final RecordingListener listener = new RecordingListener();
      final TestCaseProcessor processor =
          new TestCaseProcessor(configuration, outputBaseDir, primaryClasses, listener);
      return AnalysisResult.toServiceResult(results.nextResult(), (tests, group) -> {
        processor.generateTests(tests, group);
        return Collections.singletonList(listener.toJson());
      });
    });
  }

  /**
   * The session keeps the text of the files that the written tests change, and takes the members
   * that a patch adds as the change set of the test, to verify and combine with its own test
   * class.
   *
   * @param outputBaseDir the analyzer's output directory, empty at first
   * @param next the next result, written into the output directory (the second argument) with the
   *     project's class directories mapped to where their tests go (the first)
   */
  private static Spliterator<SkeletonAnalysisResult> sessionResults(
      final Configuration configuration, @Nullable final Path testDestinationRoot,
      final Path outputBaseDir, final BiFunction<Map<Path, Path>, Path, ServiceResult> next) {
    final Map<Path, Path> primaryClasses = primaryClasses(configuration, testDestinationRoot);
    final Map<String, String> sources = new HashMap<>();
    return new Spliterators.AbstractSpliterator<SkeletonAnalysisResult>(
        Long.MAX_VALUE, Spliterator.ORDERED | Spliterator.NONNULL) {
      @Override
      public boolean tryAdvance(final Consumer<? super SkeletonAnalysisResult> action) {
        final ServiceResult result = next.apply(primaryClasses, outputBaseDir);
        if (!result.isPresent()) {
          return false;
        }
        action.accept(toResult(result, sources));
        return true;
      }
    };
  }

  private static Path createOutputBaseDir() {
    try {
      return Files.createTempDirectory("analyzer-tests");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The project's classes, each mapped to where its tests go. */
  private static Map<Path, Path> primaryClasses(final Configuration configuration,
                                                @Nullable final Path testDestinationRoot) {
    final Map<Path, Path> primaryClasses = new LinkedHashMap<>();
    for (final String entry : configuration.getClasspath().getCodeUnderTestEntries()) {
      primaryClasses.put(Paths.get(URI.create(entry)),
          testDestinationRoot != null ? testDestinationRoot : configuration.getTestOutputDirectory());
    }
    return primaryClasses;
  }

  @SneakyThrows
  private static SkeletonAnalysisResult toResult(final ServiceResult result,
                                                 final Map<String, String> sources) {
    final MethodGroup group = new MethodGroup(result.methodIdentifiers);
    final AnalysisStatistics statistics = AnalysisStatistics.fromJson(result.statistics);
    final List<BaseMessage> messages = new ArrayList<>();
    for (final String warning : result.warningsJson) {
      messages.add(BaseMessage.fromJson(warning));
    }
    if (result.hasFailed()) {
      return new SkeletonAnalysisResult.Error(
          group, statistics, BaseMessage.fromJson(result.errorJson), messages);
    }
    final List<AnalysisOutput> outputs = new ArrayList<>();
    final Map<MethodGroup, Optional<BaseMessage>> skeletonMessages = new LinkedHashMap<>();
    for (final String patch : result.testPatches) {
      // A test that could not be written is told as a warning of its group.
      RecordingListener.fromJson(patch).replay(new TestCaseProductionListener() {
        @Override
        public void onWarningForMethodGroup(final MethodGroup methodGroup, final BaseMessage warning) {
          messages.add(warning);
        }
      }, new ChangeSetSink() {
        @Override
        public void onChangeSet(final String testName, final String testClassName,
                                final List<AbstractDelta<String>> delta, final boolean isSkeleton,
                                final Optional<BaseMessage> reason) {
          final String before = sources.getOrDefault(testClassName, "");
          final String after = applyPatch(before, delta);
          sources.put(testClassName, after);
          changeSet(testClassName, group, before, after, isSkeleton, reason)
              .ifPresent(changeSet -> outputs.add(new CombinerAnalysis(changeSet)));
        }

        @Override
        public void completeRequest(final MethodGroup request, final Optional<BaseMessage> message) {
          skeletonMessages.put(request, message);
          outputs.add(new SingleMethodAnalysis(request, true));
        }
      });
    }
    return new SkeletonAnalysisResult.Success(group, statistics, outputs, skeletonMessages, messages);
  }

  @SneakyThrows
  private static String applyPatch(final String before, final List<AbstractDelta<String>> delta) {
    final Patch<String> patch = new Patch<>();
    delta.forEach(patch::addDelta);
    final List<String> lines =
        before.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(before.split("\n", -1)));
    return String.join("\n", patch.applyTo(lines));
  }

  /**
   * The change set that adds to a test class what the new text of its file adds to the old: the
   * class with its package and imports, its annotations and superclass, its fields (also those of
   * earlier tests, which the combiner drops where they stand, as the change set of an earlier test
   * may be dropped) and the methods that are new; empty when no test method is new.
   */
  private static Optional<ChangeSet> changeSet(final String testClassName, final MethodGroup group,
                                               final String before, final String after,
                                               final boolean isSkeleton,
                                               final Optional<BaseMessage> reason) {
    final JavaParser parser = new JavaParser();
    final Optional<CompilationUnit> unit = parser.parse(after).getResult();
    if (!unit.isPresent() || unit.get().getTypes().isEmpty()) {
      return Optional.empty();
    }
    final Set<String> existing = new HashSet<>();
    parser.parse(before).getResult().filter(old -> !old.getTypes().isEmpty())
        .ifPresent(old -> old.getType(0).getMembers().forEach(m -> existing.add(m.toString())));
    final TypeDeclaration<?> type = unit.get().getType(0);
    final CompilationUnit classUnit = unit.get().clone();
    final TypeDeclaration<?> emptyClass = classUnit.getType(0);
    emptyClass.getAnnotations().clear();
    emptyClass.getMembers().clear();
    final List<CodeGenerationCommand> changes = new ArrayList<>();
    if (type.isClassOrInterfaceDeclaration()) {
      emptyClass.asClassOrInterfaceDeclaration().getExtendedTypes().clear();
    }
    changes.add(CodeGenerationCommand.ofClass(classUnit.toString()));
    type.getAnnotations().forEach(a -> changes.add(CodeGenerationCommand.ofClassAnnotation(a.toString())));
    if (type.isClassOrInterfaceDeclaration()) {
      type.asClassOrInterfaceDeclaration().getExtendedTypes()
          .forEach(t -> changes.add(CodeGenerationCommand.ofSuperclass(t.toString())));
    }
    boolean hasTest = false;
    for (final BodyDeclaration<?> member : type.getMembers()) {
      if (existing.contains(member.toString()) && !member.isFieldDeclaration()) {
        continue;
      }
      if (member.isFieldDeclaration()) {
        changes.add(CodeGenerationCommand.ofField(member.toString()));
      } else if (member.isMethodDeclaration() && member.isAnnotationPresent("Test")) {
        changes.add(CodeGenerationCommand.ofTestMethod(member.toString()));
        hasTest = true;
      } else if (member.isMethodDeclaration()) {
        changes.add(CodeGenerationCommand.ofHelperMethod(member.toString()));
      }
    }
    return hasTest
        ? Optional.of(new ChangeSet(testClassName, group, changes, isSkeleton, reason))
        : Optional.empty();
  }
}
