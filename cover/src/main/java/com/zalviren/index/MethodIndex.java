package com.zalviren.index;

import com.zalviren.advice.ClassHierarchy;
import com.zalviren.analysis.MethodCandidate;
import com.zalviren.analysis.engine.model.search.MethodSearcher;
import com.zalviren.analysis.engine.model.search.Prover;
import com.zalviren.analysis.testability.TestabilityClassifier;
import com.zalviren.analysis.testability.TestabilityReason;
import com.zalviren.cover.commons.adt.TriState;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ResolvedMethod;
import com.zalviren.cover.commons.system.Deadline;
import com.zalviren.cover.message.testability.EmptyMethodMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.beans.Introspector;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * What the engine knows of the code under test: the classes on its class path, the methods of
 * each with the property each reads or writes, the observers (getters) the configuration allows,
 * subtypes, and which methods are worth a test. Classes are read through the user class loader.
 */
public class MethodIndex {
  private final ClassLoader classLoader;
  private final List<String> classNames;
  private final MethodSpecification observers;
  private final ClassHierarchy hierarchy;
  private final Map<String, Map<NameAndDescriptor, TestabilityReason>> testability =
      new ConcurrentHashMap<>();

  public MethodIndex(
      final ClassLoader classLoader,
      final List<String> classNames,
      final MethodSpecification observers) {
    this.classLoader = classLoader;
    this.classNames = classNames;
    this.observers = observers;
    this.hierarchy = new ClassHierarchy(classLoader);
  }

  public final ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * The public constructors and methods of the class, each mapped to the property it reads or
   * writes ({@code getX}, {@code isX} and {@code setX} to {@code x}) or else to its own name; empty
   * for a class that cannot be loaded.
   */
  public final Map<MethodIdentifier, String> methodsOf(final String className) {
    final Map<MethodIdentifier, String> methods = new LinkedHashMap<>();
    load(className).ifPresent(c -> {
      for (final Constructor<?> constructor : ClassUtils.getConstructors(c)) {
        methods.put(MethodIdentifier.of(constructor), "<init>");
      }
      for (final Method method : ClassUtils.getAllPublicMethods(c)) {
        if (method.getDeclaringClass() != Object.class) {
          methods.put(MethodIdentifier.of(method), propertyName(method.getName()));
        }
      }
    });
    return methods;
  }

  /** The observers of the class that the configuration allows: its getters, to their property. */
  public final Map<NameAndDescriptor, String> getMethodNames(final String className) {
    final Map<NameAndDescriptor, String> getters = new LinkedHashMap<>();
    for (final Method method : publicMethods(className)) {
      if (method.getParameterCount() == 0
          && method.getReturnType() != void.class
          && isGetterName(method)
          && observers.test(MethodIdentifier.of(method)) != TriState.NO) {
        getters.put(NameAndDescriptor.fromExecutable(method), propertyName(method.getName()));
      }
    }
    return getters;
  }

  /** The setters of the class, each mapped to the property it writes. */
  public final Map<NameAndDescriptor, String> getSetters(final String className) {
    final Map<NameAndDescriptor, String> setters = new LinkedHashMap<>();
    for (final Method method : publicMethods(className)) {
      if (method.getParameterCount() == 1
          && method.getName().startsWith("set")
          && method.getName().length() > 3) {
        setters.put(NameAndDescriptor.fromExecutable(method), propertyName(method.getName()));
      }
    }
    return setters;
  }

  /** Whether the executable is named {@code name} or reads or writes the property {@code name}. */
  public final boolean matchesName(final Executable executable, final String name) {
    final String methodName = executable instanceof Method ? executable.getName() : "<init>";
    return methodName.equals(name) || propertyName(methodName).equals(name);
  }

  /**
   * Whether the method is {@code target} or overrides it: same name and descriptor, declared in
   * the target's class or one of its subtypes.
   */
  public final boolean matches(final MethodIdentifier method, final MethodIdentifier target) {
    if (!method.methodName.equals(target.methodName)
        || !method.descriptor.equals(target.descriptor)) {
      return false;
    }
    final Optional<Class<?>> owner = load(method.className);
    final Optional<Class<?>> targetOwner = load(target.className);
    return owner.isPresent() && targetOwner.isPresent()
        && targetOwner.get().isAssignableFrom(owner.get());
  }

  /** How worth a test the method is; empty when its class cannot be read. */
  public final Optional<TestabilityMessage> getTestability(final MethodIdentifier method) {
    final Map<NameAndDescriptor, TestabilityReason> reasons =
        testability.computeIfAbsent(method.className, this::classify);
    return Optional.ofNullable(
            reasons.get(NameAndDescriptor.create(method.methodName, method.descriptor)))
        .map(TestabilityReason::getTestabilityException);
  }

  /** Whether the method is one that the compiler writes for a record: an accessor or an Object method. */
  public final boolean isGeneratedRecordMethod(final MethodIdentifier method) {
    final Optional<Class<?>> owner = load(method.className);
    if (!owner.isPresent() || !owner.get().isRecord()) {
      return false;
    }
    final NameAndDescriptor member = NameAndDescriptor.create(method.methodName, method.descriptor);
    if (member.equals(NameAndDescriptor.EQUALS)
        || member.equals(NameAndDescriptor.HASH_CODE)
        || member.equals(NameAndDescriptor.TO_STRING)) {
      return true;
    }
    for (final RecordComponent component : owner.get().getRecordComponents()) {
      if (component.getName().equals(method.methodName) && method.descriptor.startsWith("()")) {
        return true;
      }
    }
    return false;
  }

  /**
   * The concrete classes of the code under test that are subtypes of {@code typeName}, each with
   * its constructors and whether it can be named from {@code packageName}.
   */
  public final Set<MethodCandidate> subtypesOf(final String typeName, final String packageName) {
    final Set<MethodCandidate> candidates = new LinkedHashSet<>();
    final Optional<Class<?>> type = load(typeName);
    if (!type.isPresent()) {
      return candidates;
    }
    for (final String name : classNames) {
      final Optional<Class<?>> candidate = load(name);
      if (candidate.isPresent()
          && candidate.get() != type.get()
          && type.get().isAssignableFrom(candidate.get())
          && !candidate.get().isInterface()
          && !Modifier.isAbstract(candidate.get().getModifiers())) {
        final Map<NameAndDescriptor, TestabilityReason> reasons =
            testability.computeIfAbsent(name, this::classify);
        final Map<MethodIdentifier, TestabilityReason> constructors = new LinkedHashMap<>();
        for (final Constructor<?> constructor : ClassUtils.getDeclaredConstructors(candidate.get())) {
          constructors.put(MethodIdentifier.of(constructor), reasons.getOrDefault(
              NameAndDescriptor.fromExecutable(constructor), TestabilityReason.ShouldBeTested));
        }
        candidates.add(new MethodCandidate(
            constructors.isEmpty()
                ? MethodIdentifier.of(name, "<init>", "()V")
                : constructors.keySet().iterator().next(),
            new MethodCandidate.ClassInfo(
                ClassUtils.isAccessible(candidate.get(), packageName), constructors)));
      }
    }
    return candidates;
  }

  /**
   * The classes of the code under test that the class reaches through the types of its fields,
   * up to {@code depth} steps away, that pass the filter.
   */
  public final Collection<String> reachableClasses(
      final String className, final int depth, final Predicate<String> filter) {
    final Set<String> reached = new LinkedHashSet<>();
    List<String> frontier = Collections.singletonList(className);
    for (int step = 0; step < depth && !frontier.isEmpty(); step++) {
      final List<String> next = new ArrayList<>();
      for (final String name : frontier) {
        load(name).ifPresent(c -> ClassUtils.allFields(c).stream()
            .map(field -> field.getType().getName())
            .filter(classNames::contains)
            .filter(filter)
            .filter(reached::add)
            .forEach(next::add));
      }
      frontier = next;
    }
    return reached;
  }

  /** The class of the code under test with the given name, or null when it cannot be loaded. */
  public final ClassIndex findClass(final String className) {
    return load(className).map(c -> new ClassIndex(c, this)).orElse(null);
  }

  private Map<NameAndDescriptor, TestabilityReason> classify(final String className) {
    return hierarchy.findClass(className)
        .map(node -> new TestabilityClassifier(className, node, hierarchy).classifyMethods())
        .orElse(Collections.emptyMap());
  }

  private List<Method> publicMethods(final String className) {
    return load(className)
        .map(c -> ClassUtils.getAllPublicMethods(c).stream()
            .filter(m -> m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers()))
            .collect(Collectors.toList()))
        .orElse(Collections.emptyList());
  }

  final Optional<Class<?>> load(final String className) {
    try {
      final Class<?> loaded = Class.forName(className, false, classLoader);
      // A class whose members name classes that are not there cannot be used either.
      loaded.getMethods();
      loaded.getDeclaredConstructors();
      return Optional.of(loaded);
    } catch (ClassNotFoundException | LinkageError e) {
      return Optional.empty();
    }
  }

  private static boolean isGetterName(final Method method) {
    final String name = method.getName();
    return name.startsWith("get") && name.length() > 3
        || name.startsWith("is") && name.length() > 2
            && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class);
  }

  private static String propertyName(final String methodName) {
    for (final String prefix : new String[] {"get", "set", "is"}) {
      if (methodName.startsWith(prefix) && methodName.length() > prefix.length()
          && Character.isUpperCase(methodName.charAt(prefix.length()))) {
        return Introspector.decapitalize(methodName.substring(prefix.length()));
      }
    }
    return methodName;
  }

  /**
   * The public methods of the code under test, static or not, that take one argument of the type
   * named {@code paramType} and return the type named {@code returnType}.
   */
  public final List<MethodIdentifier> findMethods(final String paramType, final String returnType) {
    final List<MethodIdentifier> found = new ArrayList<>();
    for (final String name : classNames) {
      load(name).ifPresent(c -> {
        for (final Method method : ClassUtils.getAllPublicMethods(c)) {
          if (method.getDeclaringClass() == c
              && method.getParameterCount() == 1
              && method.getGenericParameterTypes()[0].getTypeName().equals(paramType)
              && method.getGenericReturnType().getTypeName().equals(returnType)) {
            found.add(MethodIdentifier.of(method));
          }
        }
      });
    }
    return found;
  }

  /** Whether code in the package can use the class. */
  public final boolean isAccessible(final Class<?> type, final String packageName) {
    return ClassUtils.isAccessible(type, packageName);
  }

  /**
   * The methods of the class whose bodies do nothing, each mapped to the property it reads or
   * writes; a test calls them before the other methods.
   */
  public final Map<MethodIdentifier, String> getPriorityMethods(final String className) {
    final Map<MethodIdentifier, String> empties = new LinkedHashMap<>();
    methodsOf(className).forEach((method, property) -> {
      if (getTestability(method).filter(EmptyMethodMessage.class::isInstance).isPresent()) {
        empties.put(method, property);
      }
    });
    return empties;
  }

  /** The methods of the class that the configured method specification rules out. */
  public final Set<MethodIdentifier> getExcludedMethods(final String className) {
    return methodsOf(className).keySet().stream()
        .filter(method -> observers.test(method) == TriState.NO)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * The classes that the method's code creates or declares to throw, by name, as the class file of
   * its class tells them; the caller keeps the throwables among them. Empty when the class file
   * cannot be read.
   */
  public final List<String> thrownExceptions(final MethodIdentifier method) {
    final Set<String> names = new LinkedHashSet<>();
    return readClass(method.className, new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
          final String signature, final String[] exceptions) {
        if (!name.equals(method.methodName) || !descriptor.equals(method.descriptor)) {
          return null;
        }
        if (exceptions != null) {
          for (final String exception : exceptions) {
            names.add(exception.replace('/', '.'));
          }
        }
        return new MethodVisitor(Opcodes.ASM9) {
          @Override
          public void visitTypeInsn(final int opcode, final String type) {
            if (opcode == Opcodes.NEW) {
              names.add(type.replace('/', '.'));
            }
          }
        };
      }
    }) ? new ArrayList<>(names) : Collections.emptyList();
  }

  /**
   * The classes of the code under test that the class's code names as class constants (such as
   * {@code Book.class} in a validator's {@code supports}), in the order they appear. Empty when the
   * class file cannot be read.
   */
  public final List<String> lookup(final String className) {
    final Set<String> names = new LinkedHashSet<>();
    return readClass(className, new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
          final String signature, final String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9) {
          @Override
          public void visitLdcInsn(final Object value) {
            if (value instanceof Type && ((Type) value).getSort() == Type.OBJECT
                && classNames.contains(((Type) value).getClassName())) {
              names.add(((Type) value).getClassName());
            }
          }
        };
      }
    }) ? new ArrayList<>(names) : Collections.emptyList();
  }

  /**
   * The symbolic model of the method, its implementation found by the resolver; empty when the
   * search finds none before the deadline.
   */
  public final Optional<Prover> findProver(final MethodIdentifier method, final Deadline deadline,
      final Function<MethodIdentifier, Optional<ResolvedMethod>> resolver) {
    return new MethodSearcher().find(method, deadline, resolver, this);
  }

  /** Whether the method belongs to a class of the code under test. */
  public final boolean isIndexed(final MethodIdentifier method) {
    return classNames.contains(method.className);
  }

  /** Whether the method belongs to the code under test and passes the filter. */
  public final boolean matches(
      final MethodIdentifier method, final Predicate<MethodIdentifier> filter) {
    return isIndexed(method) && filter.test(method);
  }

  /**
   * The public methods of the class, by the signature ({@link MethodIdentifier#getSignature()}) of
   * the method each is or inherits, to its name.
   */
  public final Map<String, String> methodNamesOf(final String className) {
    final Map<String, String> names = new LinkedHashMap<>();
    load(className).ifPresent(c -> ClassUtils.getAllPublicMethods(c).forEach(
        method -> names.put(MethodIdentifier.of(method).getSignature(), method.getName())));
    return names;
  }

  /**
   * The build methods of the code under test (see {@link ReflectionUtils#isBuildMethod}) that
   * return the named class or a subtype of it.
   */
  public final List<MethodIdentifier> buildMethodsFor(final String className) {
    final List<MethodIdentifier> found = new ArrayList<>();
    load(className).ifPresent(type -> {
      for (final String name : classNames) {
        load(name).ifPresent(c -> {
          for (final Method method : ClassUtils.getAllPublicMethods(c)) {
            final MethodIdentifier id = MethodIdentifier.of(method);
            if (method.getDeclaringClass() == c
                && ReflectionUtils.isBuildMethod(id)
                && type.isAssignableFrom(method.getReturnType())) {
              found.add(id);
            }
          }
        });
      }
    });
    return found;
  }

  /**
   * Reads the class file of the named class with the visitor, skipping debug information and
   * frames; false when the class file is absent or cannot be read.
   */
  private boolean readClass(final String className, final ClassVisitor visitor) {
    try (InputStream in = classLoader.getResourceAsStream(className.replace('.', '/') + ".class")) {
      if (in == null) {
        return false;
      }
      new ClassReader(in).accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
