package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.streams.CollectorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

/**
 * Static helpers over java.lang.reflect, with ASM Type used to build and parse JVM descriptors.
 * The private constructor prevents instances.
 */
public class ReflectionUtils2 {

  /**
   * Access level that visibilityOf decodes from modifier flags. DEFAULT means none of the public,
   * protected or private bits is set.
   */
  public enum Visibility {
    PUBLIC,
    PROTECTED,
    PRIVATE,
    DEFAULT
  }

  /**
   * This method attempts to load a class by the provided `classLoader`. On success it returns the
   * class and on failure it returns {@link Optional#empty()}
   *
   * @param classLoader the class loader used to load the class
   * @param className the name of the class
   * @return the relevant class or optional empty
   */
  public static Optional<Class<?>> tryLoadClass(ClassLoader classLoader, String className) {
    try {
      // LinkageError is caught as well, so a class that is found but fails to link also yields
      // empty instead of throwing.
      return Optional.of(classLoader.loadClass(className));
    } catch (ClassNotFoundException | LinkageError e) {
      return Optional.empty();
    }
  }

  @SneakyThrows
  private static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes)
      throws NoSuchMethodException {
    // Search order: the superclass chain from clazz up to Object, then every type from getAllTypes
    // not yet tried, then Object. A private method counts only when clazz itself declares it. The
    // first NoClassDefFoundError is held back and rethrown only if no lookup succeeds, so a type
    // that fails to load does not hide a match found later.
    Set<Class<?>> seenClasses = new LinkedHashSet<>();
    NoClassDefFoundError deferredException = null;
    for (Class<?> cls : SuperclassIterator.iterableOf(clazz)) {
      try {
        seenClasses.add(cls);
        Method method = cls.getDeclaredMethod(methodName, parameterTypes);
        if (Modifier.isPrivate(method.getModifiers()) && clazz != cls) {
          // You do not have access to a super class's private methods.
          continue;
        }
        return method;
      } catch (NoSuchMethodException e) {
        continue;
      } catch (NoClassDefFoundError e) {
        if (deferredException == null) {
          deferredException = e;
        }
      }
    }
    // Now try other interfaces, remember java interfaces can inherit from other interfaces (i.e.
    // they have multiple inheritance, whilst classes do not).
    for (Class<?> cls : getAllTypes(clazz)) {
      // Superclasses that getAllTypes returns were already tried in the first loop, and
      // seenClasses skips them.
      if (!seenClasses.contains(cls)) {
        try {
          seenClasses.add(cls);
          Method method = cls.getDeclaredMethod(methodName, parameterTypes);
          if (Modifier.isPrivate(method.getModifiers()) && clazz != cls) {
            // You do not have access to a super class's private methods.
            continue;
          }
          return method;
        } catch (NoSuchMethodException e) {
          continue;
        } catch (NoClassDefFoundError e) {
          if (deferredException == null) {
            deferredException = e;
          }
        }
      }
    }
    // Reached only when nothing above matched. Here a NoSuchMethodException gives way to the first
    // deferred NoClassDefFoundError, if there is one.
    try {
      // Try Object class
      return Object.class.getDeclaredMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      if (deferredException != null) {
        throw deferredException;
      }
      throw e;
    }
  }

  @SuppressWarnings("CatchAndPrintStackTrace")
  public static Method lookupMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
    try {
      return findMethod(clazz, methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      // The message names the class and method but not the parameter types.
      throw new RuntimeException(
          String.format("Cannot lookup %s.%s", clazz.getName(), methodName), e);
    } catch (NoClassDefFoundError e) {
      // The error message is taken as the slash-separated name of the missing class, so
      // "com/foo/Bar" becomes "com.foo.Bar".
      throw new BaseException(
          new ClassLoadingMessage(
              ClassName.fromInternalName(TypeNames.slashesToDots(e.getMessage())), e));
    }
  }

  public static Visibility visibilityOf(int flags) {
    // Valid member flags set at most one access bit, so the order of these checks only matters for
    // malformed flags.
    if (Modifier.isPublic(flags)) {
      return Visibility.PUBLIC;
    }
    if (Modifier.isProtected(flags)) {
      return Visibility.PROTECTED;
    }
    if (Modifier.isPrivate(flags)) {
      return Visibility.PRIVATE;
    }
    return Visibility.DEFAULT;
  }

  /**
   * Format is "owner.name:descriptor". String.length() gives "java.lang.String.length:()I", and
   * Object's constructor gives "java.lang.Object.<init>:()V".
   */
  public static String getDescriptor(Executable executable) {
    if (executable instanceof Method) {
      Method m = (Method) executable;
      return String.format(
          "%s.%s:%s",
          executable.getDeclaringClass().getName(), m.getName(), Type.getMethodDescriptor(m));
    } else {
      // The assert is checked only with -ea. Without it, any other Executable fails at the cast
      // below with ClassCastException.
      assert executable instanceof Constructor
          : executable + " is neither method nor constructor";
      Constructor<?> c = (Constructor<?>) executable;
      return String.format(
          "%s.%s:%s",
          executable.getDeclaringClass().getName(),
          "<init>",
          Type.getConstructorDescriptor(c));
    }
  }

  /**
   * Builds the Class.forName name of the one-dimensional array type: String gives
   * "[Ljava.lang.String;", int gives "[I", int[] gives "[[I". Using the element's loader resolves
   * the array in the same loader.
   */
  public static Class<?> arrayClassOf(Class<?> elementClass) {
    String underlying = Type.getDescriptor(elementClass).replace('/', '.');
    String arrayName = "[" + underlying;
    try {
      return Class.forName(arrayName, false, elementClass.getClassLoader());
    } catch (ClassNotFoundException e) {
      // Cannot happen. JVM has provided us with the array already. It must exist
      throw new AssertionError("Unreachable");
    }
  }

  /**
   * Looks only at methods that clazz itself declares, at any access level. An inherited or missing
   * method yields null, not an exception.
   */
  public static Method findDeclaredMethod(
      Class<?> clazz, String methodName, Class<?>... parameterTypes) {
    Method method = null;
    try {
      method = clazz.getDeclaredMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException ignored) {
    }
    return method;
  }

  public static boolean isGenericMethod(Method method) {
    // A method is generic only when it declares its own type parameters. A plain method of a
    // generic class gives false.
    if (method.getTypeParameters().length > 0) {
      return true;
    }
    return false;
  }

  /**
   * Attempt to find a method in the given class with the given name and parameter types and test if
   * it is a generic method.
   *
   * @param declaringType The class to search within.
   * @param methodName The name of the method to search for.
   * @param parameterTypes The parameter types of the method to search for.
   * @return true iff a method matching all the criteria is found in the declaring type, and it is a
   *     generic method.
   */
  public static boolean isDeclaredMethodGeneric(
      Class<?> declaringType, String methodName, Class<?>... parameterTypes) {
    Method method = findDeclaredMethod(declaringType, methodName, parameterTypes);
    return method != null && isGenericMethod(method);
  }

  public static boolean isFinal(Field field) {
    // A null field throws NullPointerException rather than returning false.
    if ((Objects.requireNonNull(field).getModifiers() & Modifier.FINAL) != 0) {
      return true;
    }
    return false;
  }

  public static boolean isSealed(Class<?> clazz) {
    try {
      // Try to call the `isSealed()` method. On Java versions without this
      // method the lookup fails and an exception is thrown, so false is returned.
      return (boolean) clazz.getClass().getDeclaredMethod("isSealed").invoke(clazz);
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      return false;
    }
  }

  public static boolean isStaticField(Field field) {
    if ((field.getModifiers() & Modifier.STATIC) != 0) {
      return true;
    }
    return false;
  }

  public static Object readStaticField(Field field) throws IllegalAccessException {
    field.setAccessible(true);
    // For a synthetic field, a static no-argument method with the same name on the declaring class
    // is invoked first, when present, so anything it stores is in place before the read. A missing
    // or throwing method is ignored. IllegalAccessException from invoke propagates.
    if (field.isSynthetic()) {
      try {
        Method method = field.getDeclaringClass().getDeclaredMethod(field.getName());
        method.setAccessible(true);
        method.invoke(null);
      } catch (NoSuchMethodException | InvocationTargetException ignored) {
        // ignored
      }
    }
    // The null receiver only works for a static field. For an instance field, get throws
    // NullPointerException.
    return field.get(null);
  }

  public static boolean isStaticMethod(Method method) {
    return Modifier.isStatic(method.getModifiers());
  }

  /**
   * Only declared constructors, at any access level, are searched. The failure message lists the
   * argument classes, e.g. "args [int, class java.lang.String]".
   */
  public static Constructor<?> getConstructor(Class<?> clazz, Class<?>... argumentClasses) {
    try {
      return clazz.getDeclaredConstructor(argumentClasses);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(
          String.format(
              "Unable to find constructor: class '%s', args %s",
              clazz.getName(), Arrays.asList(argumentClasses)),
          e);
    }
  }

  public static boolean isStaticMember(Method method) {
    if (Modifier.isStatic(method.getModifiers())) {
      return true;
    }
    return false;
  }

  public static boolean isAbstract(Class<?> clazz) {
    return Modifier.isAbstract(clazz.getModifiers());
  }

  /**
   * Class.forName cannot load primitive names, so they are mapped directly, "void" included. Other
   * names have slashes turned into dots, so "java/util/List" and "java.util.List" both load.
   * Static initializers are not run.
   */
  public static Class<?> classForName(String externalName, ClassLoader classLoader)
      throws ClassNotFoundException {
    // Deal with primitives and convert any other name to a qualified class name.
    switch (externalName) {
      case "void":
        return Void.TYPE;
      case "boolean":
        return Boolean.TYPE;
      case "char":
        return Character.TYPE;
      case "byte":
        return Byte.TYPE;
      case "int":
        return Integer.TYPE;
      case "short":
        return Short.TYPE;
      case "long":
        return Long.TYPE;
      case "float":
        return Float.TYPE;
      case "double":
        return Double.TYPE;
      default:
        String qualifiedClassName = TypeNames.slashesToDots(externalName);
        return Class.forName(qualifiedClassName, false, classLoader);
    }
  }

  /**
   * Returns an array of the argument classes from a method descriptor.
   *
   * @param methodDesc The method descriptor and return value of the method, see {@link
   *     org.objectweb.asm.Type#getMethodDescriptor}.
   * @param classLoader the classloader used to load argument classes
   * @return array of argument classes
   */
  public static Class<?>[] getArgumentClasses(String methodDesc, ClassLoader classLoader) {
    // The return type is ignored. "(I[Ljava/lang/String;Ljava/util/List;)V" yields int, String[]
    // and List.
    Type[] argumentTypes = Type.getMethodType(methodDesc).getArgumentTypes();
    Class<?>[] argumentClasses = new Class<?>[argumentTypes.length];
    try {
      for (int a = 0; a != argumentTypes.length; ++a) {
        Type argType = argumentTypes[a];
        Class<?> clazz;
        // Primitive sorts map straight to their TYPE constants because Class.forName cannot load
        // them. VOID never occurs as an argument of a valid descriptor but is mapped anyway.
        switch (argType.getSort()) {
          case Type.VOID:
            clazz = Void.TYPE;
            break;
          case Type.BOOLEAN:
            clazz = Boolean.TYPE;
            break;
          case Type.CHAR:
            clazz = Character.TYPE;
            break;
          case Type.BYTE:
            clazz = Byte.TYPE;
            break;
          case Type.SHORT:
            clazz = Short.TYPE;
            break;
          case Type.INT:
            clazz = Integer.TYPE;
            break;
          case Type.FLOAT:
            clazz = Float.TYPE;
            break;
          case Type.LONG:
            clazz = Long.TYPE;
            break;
          case Type.DOUBLE:
            clazz = Double.TYPE;
            break;
          case Type.ARRAY:
            {
              // Array classes need the descriptor form with dots, e.g. "[Ljava.lang.String;" or
              // "[[I", not "java.lang.String[]".
              String argTypeName = argType.getDescriptor().replace('/', '.');
              clazz = Class.forName(argTypeName, false, classLoader);
              break;
            }
          case Type.OBJECT:
            {
              String descriptor = argType.getClassName();
              // getClassName gives the dotted binary name, e.g. "java.util.Map$Entry", which
              // Class.forName accepts.
              clazz = Class.forName(descriptor, false, classLoader);
              break;
            }
          default:
            throw new AssertionError(argType.getSort() + ": invalid ASM type sort");
        }
        argumentClasses[a] = clazz;
      }
    } catch (ClassNotFoundException e) {
      // One unresolvable argument class aborts the whole conversion, and no partial array is
      // returned.
      throw new RuntimeException("Unable to find class '" + e.getMessage() + ";", e);
    }
    return argumentClasses;
  }

  /**
   * Locate field even when it is declared in a parent class
   *
   * @param clazz class that might declare or inherit the field
   * @param fieldName case sensitive field name to search for
   * @return first field with matching name up the inheritance hierarchy
   */
  public static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
    // Walks superclasses only, not interfaces. When a subclass hides a field of the same name, the
    // nearest declaration wins. Any access level matches.
    Class<?> classCursor = clazz;
    while (classCursor != null) {
      try {
        return classCursor.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        classCursor = classCursor.getSuperclass();
      }
    }
    // The message names the starting class, not the last one searched.
    throw new NoSuchFieldException(
        String.format("Couldn't find field %s in %s", fieldName, clazz.getName()));
  }

  /** Collect all the fields of a class */
  public static List<FieldIdentifier> collectFields(Class<?> clazz, Predicate<Field> filter) {
    // The class's own fields come first, then each superclass up to Object. A hidden field appears
    // once per declaring class, because the identifier includes the class name.
    List<FieldIdentifier> allTestableFields = new ArrayList<>();
    Class<?> fieldCollectionScopeClass = clazz;

    while (fieldCollectionScopeClass != null) {
      String classContainingFields = fieldCollectionScopeClass.getName();
      allTestableFields.addAll(
          ReflectionUtils.getDeclaredFieldsSorted(fieldCollectionScopeClass).stream()
              .filter(filter)
              .map(
                  field ->
                      new FieldIdentifier(
                          TypeNames.slashesToDots(classContainingFields), field.getName()))
              .collect(Collectors.toList()));

      fieldCollectionScopeClass = fieldCollectionScopeClass.getSuperclass();
    }
    return allTestableFields;
  }

  public static List<FieldIdentifier> collectFieldsFromClasses(
      List<Class<?>> classes, Predicate<Field> filter) {
    // Sorting by toString before distinct makes duplicates adjacent, so superclass fields reached
    // from several inputs appear once. The result follows toString order, not input order.
    return classes.stream()
        .map(c -> collectFields(c, filter))
        .flatMap(Collection::stream)
        .sorted(Comparator.comparing(FieldIdentifier::toString))
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Gets the supertypes of a type: the widenings of a primitive type, Object and the arrays of the
   * component type's supertypes for an array, and Object plus all superclasses for a class.
   *
   * @param t A Java `Class`.
   * @return Set of supertypes of `t`.
   */
  private static Set<Class<?>> getSuperTypes(Class<?> t) {
    Set<Class<?>> superTypes = new LinkedHashSet<>();
    if (t.isPrimitive()) {
      // Every primitive, boolean and void included, has an entry in primitiveWidenings, so get
      // never returns null here. For example, int gives long, float and double.
      superTypes.addAll(primitiveWidenings.get(t));
    } else if (t.isArray()) {
      // An array gets Object plus the array of each type in getAllTypes of its component, so
      // Integer[] gains Number[] and Object[] among others. Multi-dimensional arrays recurse
      // through getAllTypes.
      superTypes.add(Object.class);
      Class<?> componentType = t.getComponentType();
      for (Class<?> superType : getAllTypes(componentType)) {
        Class<?> arrayOfSuperType = arrayClassOf(superType);
        superTypes.add(arrayOfSuperType);
      }
    } else { // t is a class
      // Object is skipped for Object itself, so no type becomes its own supertype. For an
      // interface, getSuperclass is null and only Object is added.
      if (t != Object.class) {
        superTypes.add(Object.class);
      }
      while ((t = t.getSuperclass()) != null) {
        superTypes.add(t);
      }
    }
    return superTypes;
  }

  /**
   * Gets all interfaces of a type, following the interface hierarchy recursively. The type itself
   * is not included.
   *
   * @param type A type that is inspected.
   * @return A potentially empty set of interfaces.
   */
  public static Set<Class<?>> getAllSupertypes(Class<?> type) {
    // Depth-first: each direct interface is followed by its own superinterfaces. A shared
    // superinterface is kept once. Superclasses are never visited.
    Set<Class<?>> types = new LinkedHashSet<>();

    for (Class<?> interfaceType : ReflectionUtils.getInterfacesSorted(type)) {
      types.add(interfaceType);
      types.addAll(getAllSupertypes(interfaceType));
    }
    return types;
  }

  public static Set<Class<?>> getAllTypes(Class<?> self) {
    // self is excluded. The interfaces of self come first, then each type from getSuperTypes
    // followed by its interfaces. For Integer that is Integer's interfaces, Object, Number, then
    // Number's interfaces.
    Set<Class<?>> supertypes = new LinkedHashSet<>();
    supertypes.addAll(getAllSupertypes(self));
    for (Class<?> supertype : getSuperTypes(self)) {
      supertypes.add(supertype);
      supertypes.addAll(getAllSupertypes(supertype));
    }
    return supertypes;
  }

  /**
   * Returns all methods with the same name and parameter types as `overrider` that are declared by
   * the supertypes of its declaring class. `overrider` itself is not collected.
   */
  public static Set<Method> getOverriddenMethods(Method overrider) {
    String methodName = overrider.getName();
    Class<?>[] parameterTypes = overrider.getParameterTypes();
    Set<Method> methods = new LinkedHashSet<>();
    // Parameter types must match exactly, so Integer.compareTo(Integer) does not collect
    // Comparable.compareTo(Object). Private and static methods with the same signature in
    // supertypes are collected too.
    for (Class<?> type : getAllTypes(overrider.getDeclaringClass())) {
      // Collect all methods with the same signature that are declared by a type
      try {
        methods.add(type.getDeclaredMethod(methodName, parameterTypes));
      } catch (NoSuchMethodException e) {
        /* ignore */
      }
    }
    return methods;
  }

  /**
   * Returns the appropriate java.lang wrapper for primitive and void types, or the original type
   * for any other types.
   */
  public static Class<?> toWrapperClass(Class<?> type) {
    // Primitive classes are recognised by name. Wrappers and reference types come back unchanged.
    switch (type.getName()) {
      case "void":
        return Void.class;
      case "boolean":
        return Boolean.class;
      case "char":
        return Character.class;
      case "byte":
        return Byte.class;
      case "short":
        return Short.class;
      case "int":
        return Integer.class;
      case "float":
        return Float.class;
      case "long":
        return Long.class;
      case "double":
        return Double.class;
      default:
        return type;
    }
  }

  /**
   * Returns the appropriate java.lang wrapper for primitive and void type names, or the original
   * type name for any other types.
   */
  public static String toWrapperName(String name) {
    // Accepts source names and descriptor letters alike, and answers in descriptor form: "int" and
    // "I" both give "Ljava/lang/Integer;". Any other input, "Ljava/lang/Integer;" included, is
    // returned as given.
    switch (name) {
      case "void":
      case "V":
        return "Ljava/lang/Void;";
      case "boolean":
      case "Z":
        return "Ljava/lang/Boolean;";
      case "char":
      case "C":
        return "Ljava/lang/Character;";
      case "byte":
      case "B":
        return "Ljava/lang/Byte;";
      case "short":
      case "S":
        return "Ljava/lang/Short;";
      case "int":
      case "I":
        return "Ljava/lang/Integer;";
      case "long":
      case "J":
        return "Ljava/lang/Long;";
      case "float":
      case "F":
        return "Ljava/lang/Float;";
      case "double":
      case "D":
        return "Ljava/lang/Double;";
      default:
        return name;
    }
  }

  /**
   * Returns the appropriate primitive class for java.lang wrappers and void types, or the original
   * type for any other types.
   */
  public static Class<?> toPrimitiveClass(Class<?> type) {
    switch (type.getName()) {
      case "java.lang.Void":
        return void.class;
      case "java.lang.Boolean":
        return boolean.class;
      case "java.lang.Character":
        return char.class;
      case "java.lang.Byte":
        return byte.class;
      case "java.lang.Short":
        return short.class;
      case "java.lang.Integer":
        return int.class;
      case "java.lang.Float":
        return float.class;
      case "java.lang.Long":
        return long.class;
      case "java.lang.Double":
        return double.class;
      default:
        return type;
    }
  }

  /**
   * Returns the appropriate primitive type name for java.lang wrappers and void types, or the
   * original type name for any other types.
   */
  public static String toPrimitiveName(String name) {
    // Only dotted wrapper names match. "Ljava/lang/Integer;" and "java/lang/Integer" come back
    // unchanged.
    switch (name) {
      case "java.lang.Void":
        return "void";
      case "java.lang.Boolean":
        return "boolean";
      case "java.lang.Character":
        return "char";
      case "java.lang.Byte":
        return "byte";
      case "java.lang.Short":
        return "short";
      case "java.lang.Integer":
        return "int";
      case "java.lang.Long":
        return "long";
      case "java.lang.Float":
        return "float";
      case "java.lang.Double":
        return "double";
      default:
        return name;
    }
  }

  /** Remove any supertypes of items contained in the collection of types. */
  public static Collection<Class<?>> removeSupertypes(Set<Class<?>> types) {
    // A type is dropped when it appears in getAllTypes of another member. It never removes itself,
    // since getAllTypes excludes it. {Integer, Number, Comparable} leaves {Integer}.
    Set<Class<?>> mostSpecificTypes = new LinkedHashSet<>(types);
    Set<Class<?>> supertypes = new LinkedHashSet<>();
    for (Class<?> type : types) {
      supertypes.addAll(getAllTypes(type));
    }
    mostSpecificTypes.removeAll(supertypes);
    return mostSpecificTypes;
  }

  /**
   * Keeps, in order, only those of the given types that are not a supertype of any of the given
   * types.
   */
  public static Collection<Class<?>> filterMostSpecific(LinkedHashSet<Class<?>> types) {
    // A type is kept only when it is not among the supertypes of any member of the set. {Integer,
    // Number} keeps Integer and drops Number. Input order is kept.
    Predicate<Class<?>> isMostSpecific =
        type -> types.stream().noneMatch(other -> getAllTypes(other).contains(type));
    return types.stream().filter(isMostSpecific).collect(CollectorUtils.toOrderedSet());
  }

  public static Set<String> getQualifiedNames(List<ClassName> names) {
    // Duplicate names collapse, and order follows their first occurrence.
    return names.stream()
        .map(ClassName::getQualifiedClassName)
        .collect(CollectorUtils.toOrderedSet());
  }

  /** Check if a class has been annotated with any of the supplied fully qualified names. */
  public static boolean hasAnyAnnotation(Class<?> clazz, List<ClassName> names) {
    Set<String> qualifiedNames = getQualifiedNames(names);
    // Annotations are compared by qualified name, not Class identity, so an annotation type loaded
    // by another class loader still matches.
    return ReflectionUtils.anyAnnotationMatches(
        clazz, annotation -> qualifiedNames.contains(annotation.annotationType().getName()));
  }

  public static boolean hasAnnotation(Class<?> clazz, ClassName name) {
    return hasAnyAnnotation(clazz, Collections.singletonList(name));
  }

  public static boolean hasAnyAnnotationOn(Executable method, List<ClassName> names) {
    // Only runtime-retained annotations placed on this executable are seen. Annotations on methods
    // it overrides are not.
    Annotation[] annotations = method.getAnnotations();
    Set<String> qualifiedNames = getQualifiedNames(names);
    return Arrays.stream(annotations)
        .map(Annotation::annotationType)
        .map(Class::getName)
        .anyMatch(qualifiedNames::contains);
  }

  public static Optional<Annotation> findAnnotation(Annotation[] annotations, ClassName name) {
    // The first match in array order is returned, compared by qualified name.
    return Stream.of(annotations)
        .filter(a -> name.getQualifiedClassName().equals(a.annotationType().getName()))
        .findFirst();
  }

  public static boolean isBuilderMethod(MethodIdentifier method) {
    // Counts only "build" methods returning a type outside java/ and javax/.
    // build()Ljava/lang/String; is rejected and build()Lcom/foo/Bar; is accepted. The regex needs
    // a slash right after java or javax, so "javafx/..." is not excluded.
    if (method.methodName.equals("build")
        && !Type.getReturnType(method.descriptor).getClassName().equals("void")
        && !Type.getReturnType(method.descriptor).getInternalName().matches("javax?/.*")) {
      return true;
    }
    return false;
  }

  /** Returns true if `clazz` has any nonstatic fields or methods. */
  public static boolean hasNonStaticMembers(Class<?> clazz) {
    // The loop stops before Object, so Object's own members never count. clazz must reach Object
    // through getSuperclass: for an interface or primitive the chain ends in null, and equals then
    // throws NullPointerException.
    while (!clazz.equals(Object.class)) {
      boolean hasNonstaticFields =
          ReflectionUtils.anyDeclaredFieldMatches(
              clazz, field -> !Modifier.isStatic(field.getModifiers()));
      boolean hasNonstaticMethods =
          ReflectionUtils.anyDeclaredMethodMatches(
              clazz, method -> !Modifier.isStatic(method.getModifiers()));
      if (hasNonstaticFields || hasNonstaticMethods) {
        return true;
      }
      clazz = clazz.getSuperclass();
    }
    return false;
  }

  public static Executable getExecutable(
      Class<?> requestedClass, String requestedMethodName, Class<?>[] requestedParameterTypes) {
    try {
      // "<init>" selects a constructor declared by requestedClass itself. Other names go through
      // findMethod, which searches supertypes. A NoClassDefFoundError from findMethod is not
      // caught here.
      if (requestedMethodName.equals("<init>")) {
        return requestedClass.getDeclaredConstructor(requestedParameterTypes);
      } else {
        return findMethod(requestedClass, requestedMethodName, requestedParameterTypes);
      }
    } catch (NoSuchMethodException m) {
      String messageFormat = "Cannot load executable %s.%s(%s)";
      throw new ReflectionException(
          String.format(
              messageFormat,
              requestedClass.getName(),
              requestedMethodName,
              Stream.of(requestedParameterTypes)
                  .map(Class::getName)
                  .collect(Collectors.joining(", "))),
          m);
    }
  }

  /**
   * @return Collection of field values extracted from the test module or an empty collection
   */
  public static Collection<Object> getFieldValues(Object testModule) {
    Collection<Object> existingFieldsInTestModule = new ArrayList<>();

    // Only fields declared by the runtime class are read, static ones included. Null values are
    // added too. Fields failing setAccessible or get are skipped, so the result can be shorter
    // than the field array.
    Field[] declaredFields = testModule.getClass().getDeclaredFields();
    for (Field field : declaredFields) {
      try {
        field.setAccessible(true);
        // Object may be null
        Object fieldValueObj = field.get(testModule);
        existingFieldsInTestModule.add(fieldValueObj);
      } catch (RuntimeException | IllegalAccessException ignored) {
        // ignored
      }
    }
    return existingFieldsInTestModule;
  }

  /**
   * Assigned once in the static initializer and only read afterwards.
   */
  private static Map<Class<?>, List<Class<?>>> primitiveWidenings;

  static {
    Comparator<Executable> executableComparator =
        (declaredExecutable, inheritedExecutable) -> {
          int diff = declaredExecutable.getName().compareTo(inheritedExecutable.getName());
          if (diff != 0) {
            return diff;
          }
          return Arrays.toString(declaredExecutable.getParameterTypes())
              .compareTo(Arrays.toString(inheritedExecutable.getParameterTypes()));
        };

    // Initialise a mapping from Java primitive types to other primitives considered supertypes.
    // Note: Boolean, void are not considered to be widened to any other primitive type.
    Map<Class<?>, List<Class<?>>> map = new LinkedHashMap<>();
    // Each list holds the widening targets narrowest first. boolean and void have empty lists but
    // still need entries so that getSuperTypes never gets null.
    map.put(Double.TYPE, Arrays.asList());
    map.put(Float.TYPE, Arrays.asList(Double.TYPE));
    map.put(Long.TYPE, Arrays.asList(Float.TYPE, Double.TYPE));
    map.put(Integer.TYPE, Arrays.asList(Long.TYPE, Float.TYPE, Double.TYPE));
    map.put(Short.TYPE, Arrays.asList(Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE));
    map.put(Character.TYPE, Arrays.asList(Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE));
    map.put(
        Byte.TYPE,
        Arrays.asList(Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE));
    map.put(Boolean.TYPE, Arrays.asList());
    map.put(Void.TYPE, Arrays.asList());
    primitiveWidenings = map;

    Comparator<Field> fieldComparator = (f1, f2) -> f1.getName().compareTo(f2.getName());
  }

  private ReflectionUtils2() {}
}
