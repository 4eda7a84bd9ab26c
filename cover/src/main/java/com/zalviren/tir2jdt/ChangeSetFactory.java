package com.zalviren.tir2jdt;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.combine.ChangeSetCombiner;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseContext;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Adds each generated test to the file of its test class under the test source root, merged with
 * what the file holds, and tells the change as a patch of the file's lines.
 */
final class ChangeSetFactory {

  @Nullable private final Path sourceRoot;
  private final Map<Path, Path> pathMap;

  /**
   * @param sourceRoot where the test class files are; without one, the configuration's test
   *     output directory
   * @param pathMap where the classes that the tests name are, as the combiner resolves them
   */
  ChangeSetFactory(@Nullable final Path sourceRoot, final Map<Path, Path> pathMap) {
    this.sourceRoot = sourceRoot;
    this.pathMap = pathMap;
  }

  List<AbstractDelta<String>> create(
      final TestCase test, final MethodGroup request, final Configuration configuration) {
    final TestGenerationConfig settings =
        new TestGenerationConfig(configuration, new ExpressionInlineOptions(configuration));
    final TestNames names = TestNames.create(test,
        NameTemplate.parse(settings.getTestClassNameTemplate(), NameTemplate.Purpose.ClassName),
        NameTemplate.parse(settings.getTestMethodNameTemplate(), NameTemplate.Purpose.MethodName));
    final String packageName = TypeNames.packageNameOf(names.className);
    final String testClassName =
        packageName.isEmpty() ? names.testClassName : packageName + "." + names.testClassName;
    final Path root = sourceRoot != null ? sourceRoot : configuration.getTestOutputDirectory();
    final Path file = root.resolve(testClassName.replace('.', '/') + ".java");

    try {
      final String before = Files.exists(file)
          ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
          : "";
      final ChangeSetCombiner combiner =
          ChangeSetCombiner.createCombiner(configuration, pathMap, before, method -> true);
      combiner.addChangeSet(new ChangeSet(
          testClassName,
          request,
          new TestCaseSourceBuilder(
              new TestCaseContext(test, test.getMessage().orElse(null)), names, settings, request)
              .buildChanges(),
          test.metadata.isSkeleton(),
          test.metadata.getMessage()));
      final String after = combiner.combine();
      Files.createDirectories(file.getParent());
      Files.write(file, after.getBytes(StandardCharsets.UTF_8));
      return DiffUtils.diff(lines(before), lines(after)).getDeltas();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static List<String> lines(final String text) {
    return text.isEmpty() ? Collections.emptyList() : Arrays.asList(text.split("\n", -1));
  }
}
