package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.Methods;
import com.zalviren.cover.commons.reflect.Utils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InnerClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * The Java class path of the code under test. As a {@link ClassRepository} it holds the classes of
 * the code-under-test entries; as a {@link ClassFinder} every class of the class path and of the
 * Java class library. Class files are listed on first use, and the code under test is read then.
 */
public final class Classpath implements ClassRepository, ClassFinder {
  private static final Logger logger = LoggerFactory.getLogger(Classpath.class);

  private final com.zalviren.cover.commons.classloading.Classpath classpath;
  /** The entry that holds each class, by binary name; the first entry wins. */
  @Nullable private Map<String, Path> locations;
  /** The classes of the code under test, by binary name. */
  @Nullable private Map<String, ClassNode> classes;
  /** The signatures of the methods of each class that other classes call, by class name. */
  @Nullable private Map<String, Set<String>> usedSignatures;

  public Classpath(com.zalviren.cover.commons.classloading.Classpath classpath) {
    this.classpath = classpath.merge(
        com.zalviren.cover.commons.classloading.Classpath.javaClassLibraryClasspath());
  }

  /**
   * The path of the source file that declares the class, relative to a source root, such as
   * {@code com/example/Outer.java} for {@code com.example.Outer$Inner}. The class file's source
   * file name is taken where it has one.
   *
   * @param className binary name of the class
   * @return the relative path of its source file
   */
  public Path getSourcePath(String className) {
    final String outermost = className.contains("$")
        ? className.substring(0, className.indexOf('$'))
        : className;
    final ClassNode node = getClasses().get(outermost);
    final String fileName = node != null && node.sourceFile != null
        ? node.sourceFile
        : ClassNames.getSimpleName(outermost) + ".java";
    final String packageName = Utils.extractPackage(outermost);
    return packageName.isEmpty()
        ? Paths.get(fileName)
        : Paths.get("", packageName.split("\\.")).resolve(fileName);
  }

  @Override
  public List<String> findClasses(Predicate<String> filter) {
    return getLocations().keySet().stream().filter(filter).collect(Collectors.toList());
  }

  @Override
  public boolean isAvailable(ClassName className, String packageName) {
    final String name = className.getBinaryClassName();
    return read(name, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES)
        .map(node -> isAccessible(name, modifiers(node), packageName))
        .orElse(false);
  }

  @Override
  public boolean isIncluded(String className) {
    return getClasses().containsKey(className);
  }

  @Override
  public List<MethodEntry> getConstructors(String className) {
    final ClassNode node = getClasses().get(className);
    if (node == null) {
      return Collections.emptyList();
    }
    return node.methods.stream()
        .filter(m -> m.name.equals(Methods.CONSTRUCTOR_NAME))
        .map(m -> new MethodEntry(className, m.name, m.desc, m.access))
        .collect(Collectors.toList());
  }

  @Override
  public synchronized Set<String> getUsedSignatures(String className) {
    if (usedSignatures == null) {
      usedSignatures = new HashMap<>();
      getClasses().forEach((caller, node) -> node.methods.forEach(method -> {
        for (AbstractInsnNode insn : method.instructions) {
          if (insn instanceof MethodInsnNode) {
            final MethodInsnNode call = (MethodInsnNode) insn;
            addUse(caller, call.owner, call.name, call.desc);
          } else if (insn instanceof InvokeDynamicInsnNode) {
            // Method references reach the method through a handle.
            for (Object argument : ((InvokeDynamicInsnNode) insn).bsmArgs) {
              if (argument instanceof Handle) {
                final Handle handle = (Handle) argument;
                addUse(caller, handle.getOwner(), handle.getName(), handle.getDesc());
              }
            }
          }
        }
      }));
    }
    return usedSignatures.getOrDefault(className, Collections.emptySet());
  }

  private void addUse(String caller, String owner, String name, String descriptor) {
    final String ownerName = ClassNames.toBinaryName(owner);
    if (!ownerName.equals(caller)) {
      usedSignatures.computeIfAbsent(ownerName, k -> new TreeSet<>())
          .add(MethodIdentifier.of(ownerName, name, descriptor).getSignature());
    }
  }

  @Override
  public List<MethodIdentifier> findMethods(Predicate<String> classFilter) {
    return getClasses().entrySet().stream()
        .filter(e -> classFilter.test(e.getKey()))
        .flatMap(e -> e.getValue().methods.stream()
            .map(m -> MethodIdentifier.of(e.getKey(), m.name, m.desc)))
        .collect(Collectors.toList());
  }

  @Override
  public int getMethodModifiers(MethodIdentifier method) {
    return findMethod(method)
        .map(m -> m.access & (Modifier.methodModifiers() | Opcodes.ACC_SYNTHETIC))
        .orElse(0);
  }

  @Override
  public boolean isAccessible(MethodIdentifier method, String packageName) {
    return findMethod(method)
        .map(m -> isAccessible(method.getClassName(), m.access, packageName))
        .orElse(false);
  }

  @Override
  public int getClassModifiers(String className) {
    final ClassNode node = getClasses().get(className);
    return node == null ? 0 : modifiers(node);
  }

  @Override
  public List<ClassEntry> findImplementations(String className, String packageName) {
    return getClasses().entrySet().stream()
        .filter(e -> !e.getKey().equals(className))
        .filter(e -> (e.getValue().access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE)) == 0)
        .filter(e -> isAccessible(e.getKey(), modifiers(e.getValue()), packageName))
        .filter(e -> isSubtype(e.getValue(), ClassNames.toInternalName(className)))
        .map(e -> new ClassEntry(e.getKey()))
        .sorted((a, b) -> a.name.compareTo(b.name))
        .collect(Collectors.toList());
  }

  private boolean isSubtype(@Nullable ClassNode node, String superType) {
    if (node == null) {
      return false;
    }
    return Stream.concat(Stream.of(node.superName), node.interfaces.stream())
        .filter(Objects::nonNull)
        .anyMatch(parent -> parent.equals(superType)
            || isSubtype(getClasses().get(ClassNames.toBinaryName(parent)), superType));
  }

  private Optional<MethodNode> findMethod(MethodIdentifier method) {
    final ClassNode node = getClasses().get(method.getClassName());
    if (node == null) {
      return Optional.empty();
    }
    return node.methods.stream()
        .filter(m -> MethodIdentifier.of(method.getClassName(), m.name, m.desc).equals(method))
        .findFirst();
  }

  /** Public members can be used anywhere, private ones nowhere else, the others in the package. */
  private static boolean isAccessible(String className, int access, String packageName) {
    if (Modifier.isPublic(access)) {
      return true;
    }
    return !Modifier.isPrivate(access) && Utils.extractPackage(className).equals(packageName);
  }

  /** The modifiers as the source declares them: a nested class's come from its inner class entry. */
  private static int modifiers(ClassNode node) {
    final int access = node.innerClasses.stream()
        .filter(inner -> inner.name.equals(node.name))
        .mapToInt(inner -> inner.access)
        .findFirst()
        .orElse(node.access);
    return access & (Modifier.classModifiers() | Modifier.INTERFACE);
  }

  private synchronized Map<String, ClassNode> getClasses() {
    if (classes == null) {
      classes = new LinkedHashMap<>();
      getLocations().forEach((name, entry) -> {
        if (classpath.isCodeUnderTest(entry)) {
          read(name, ClassReader.SKIP_FRAMES).ifPresent(node -> classes.put(name, node));
        }
      });
    }
    return classes;
  }

  private synchronized Map<String, Path> getLocations() {
    if (locations == null) {
      locations = new LinkedHashMap<>();
      for (Path entry : classpath) {
        listClasses(entry).forEach(name -> locations.putIfAbsent(name, entry));
      }
    }
    return locations;
  }

  /** The binary names of the classes in a directory or an archive of the class path. */
  private static List<String> listClasses(Path entry) {
    final List<String> files = new ArrayList<>();
    try {
      if (Files.isDirectory(entry)) {
        try (Stream<Path> paths = Files.walk(entry)) {
          paths.filter(p -> p.toString().endsWith(".class"))
              .forEach(p -> files.add(entry.relativize(p).toString()
                  .replace(p.getFileSystem().getSeparator(), "/")));
        }
      } else if (Files.isRegularFile(entry)) {
        try (ZipFile zip = new ZipFile(entry.toFile())) {
          for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            files.add(e.nextElement().getName());
          }
        }
      }
    } catch (IOException exception) {
      logger.debug("Failed to list the classes of {}", entry, exception);
    }
    return files.stream()
        .filter(f -> f.endsWith(".class") && !f.startsWith("META-INF/"))
        .filter(f -> !f.endsWith("module-info.class") && !f.endsWith("package-info.class"))
        .map(f -> ClassNames.toBinaryName(f.substring(0, f.length() - ".class".length())))
        .collect(Collectors.toList());
  }

  private Optional<ClassNode> read(String className, int flags) {
    final Path entry = getLocations().get(className);
    if (entry == null) {
      return Optional.empty();
    }
    final String file = ClassNames.toInternalName(className) + ".class";
    try {
      final byte[] bytes;
      if (Files.isDirectory(entry)) {
        bytes = Files.readAllBytes(entry.resolve(file));
      } else {
        try (ZipFile zip = new ZipFile(entry.toFile());
             InputStream in = zip.getInputStream(zip.getEntry(file))) {
          bytes = in.readAllBytes();
        }
      }
      final ClassNode node = new ClassNode();
      new ClassReader(bytes).accept(node, flags);
      return Optional.of(node);
    } catch (IOException | RuntimeException exception) {
      logger.debug("Failed to read the class file of {}", className, exception);
      return Optional.empty();
    }
  }
}
