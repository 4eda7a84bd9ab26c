package com.zalviren.analysis;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.index.IndexReaderFactory;
import com.zalviren.index.MethodIndex;

import io.github.classgraph.AnnotationInfo;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reads the index of a module's code on a class path: the methods of its code under test and their
 * testability (the fuzzing engine's {@link MethodIndex}), the annotations of its classes and tests,
 * and the line tables of its class files.
 * Closing the reader releases the class loaders of the indexes it read.
 */
public final class IndexReader implements AutoCloseable {
  private static final String SPRING_PACKAGE = "org.springframework.";
  private static final String PROFILE = "org.springframework.context.annotation.Profile";

  private final IndexReaderFactory indexes = IndexReaderFactory.create();

  private IndexReader() {}

  public static IndexReader open() {
    return new IndexReader();
  }

  /**
   * @param location where the tests of the module go
   * @param classpath the class path of the module, with its code under test
   * @param observers which methods may serve as observers
   * @return the index, once read
   */
  public Future<AnalysisBackend> read(
      final Path location, final Classpath classpath, final MethodSpecification observers)
      throws IOException, InterruptedException, ExecutionException {
    final MethodIndex index = indexes.readIndex(location.toString(), classpath, observers).get();
    final Set<String> profiles = new LinkedHashSet<>();
    final Map<String, Long> methodAnnotations = new HashMap<>();
    final boolean usesSpring;
    // The project's own class directories on the class path: its code and its tests.
    final List<Path> directories =
        classpath.stream().filter(Files::isDirectory).collect(Collectors.toList());
    try (ScanResult scan = new ClassGraph().overrideClasspath(directories)
        .enableClassInfo().enableMethodInfo().enableAnnotationInfo()
        .ignoreClassVisibility().ignoreMethodVisibility().scan()) {
      final List<AnnotationInfo> annotations = new ArrayList<>();
      for (final ClassInfo type : scan.getAllClasses()) {
        annotations.addAll(type.getAnnotationInfo());
        for (final MethodInfo method : type.getDeclaredMethodInfo()) {
          annotations.addAll(method.getAnnotationInfo());
          method.getAnnotationInfo().forEach(a -> methodAnnotations.merge(a.getName(), 1L, Long::sum));
        }
      }
      usesSpring = annotations.stream().anyMatch(a -> a.getName().startsWith(SPRING_PACKAGE));
      annotations.stream().filter(a -> a.getName().equals(PROFILE)).forEach(a -> {
        final Object value = a.getParameterValues().getValue("value");
        if (value instanceof Object[]) {
          Arrays.stream((Object[]) value).map(String::valueOf).forEach(profiles::add);
        }
      });
    }
    return CompletableFuture.completedFuture(
        new Index(index, new ArrayList<>(profiles), usesSpring, methodAnnotations));
  }

  @Override
  public void close() {
    indexes.close();
  }

  private static final class Index implements AnalysisBackend {
    private final MethodIndex index;
    private final List<String> profiles;
    private final boolean usesSpring;
    /** How many methods carry each annotation, by the annotation's name. */
    private final Map<String, Long> methodAnnotations;

    Index(final MethodIndex index, final List<String> profiles, final boolean usesSpring,
          final Map<String, Long> methodAnnotations) {
      this.index = index;
      this.profiles = profiles;
      this.usesSpring = usesSpring;
      this.methodAnnotations = methodAnnotations;
    }

    @Override
    public List<String> getSpringProfiles() {
      return profiles;
    }

    @Override
    public boolean usesSpring() {
      return usesSpring;
    }

    @Override
    public long countUsages(final ClassName type) {
      return methodAnnotations.getOrDefault(type.getQualifiedClassName(), 0L);
    }

    @Override
    public Optional<TestabilityMessage> getTestability(final MethodIdentifier method) {
      return index.getTestability(method);
    }

    @Override
    public Set<MethodIdentifier> findMethods(final String className) {
      return index.methodsOf(className).keySet();
    }

    @Override
    public List<Integer> lineNumbers(final MethodIdentifier method) {
      final Set<Integer> lines = new LinkedHashSet<>();
      try (InputStream in = index.getClassLoader()
          .getResourceAsStream(method.className.replace('.', '/') + ".class")) {
        if (in != null) {
          new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
              if (!name.equals(method.methodName) || !descriptor.equals(method.descriptor)) {
                return null;
              }
              return new MethodVisitor(Opcodes.ASM9) {
                @Override
                public void visitLineNumber(int line, Label start) {
                  lines.add(line);
                }
              };
            }
          }, ClassReader.SKIP_FRAMES);
        }
      } catch (IOException e) {
        // A class file that cannot be read has no lines to report.
      }
      return lines.stream().sorted().collect(Collectors.toList());
    }
  }
}
