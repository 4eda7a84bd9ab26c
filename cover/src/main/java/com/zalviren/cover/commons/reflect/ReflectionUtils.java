package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.commons.stream.StreamCollectors;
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReflectionUtils {

  /** Order methods deterministically. */
  public static final Comparator<Executable> EXECUTABLE_SORTER =
      (m1, m2) -> {
        // Ties on name are broken by the printed parameter list, e.g. "[int, class
        // java.lang.String]". Two executables with equal name and parameter types compare as 0,
        // even if declared in different classes.
        final int cmp = m1.getName().compareTo(m2.getName());
        if (cmp != 0) {
          return cmp;
        }
        final String a1 = Arrays.toString(m1.getParameterTypes());
        final String a2 = Arrays.toString(m2.getParameterTypes());
        return a1.compareTo(a2);
      };

  /**
   * A map indicating which primitive types are a super type of each other. For example, int is a
   * super type of short and byte, and char as well.
   */
  public static final Map<Class<?>, List<Class<?>>> PRIMITIVE_SUPERTYPE;

  static {
    // Each primitive maps to the types it widens to. char is missing from short's list and byte's
    // list lacks char, since neither conversion widens. Every primitive, void included, has an
    // entry, so get() on a primitive class never returns null.
    final Map<Class<?>, List<Class<?>>> m = new LinkedHashMap<>();
    m.put(double.class, Arrays.asList());
    m.put(float.class, Arrays.asList(double.class));
    m.put(long.class, Arrays.asList(float.class, double.class));
    m.put(int.class, Arrays.asList(long.class, float.class, double.class));
    m.put(short.class, Arrays.asList(int.class, long.class, float.class, double.class));
    m.put(char.class, Arrays.asList(int.class, long.class, float.class, double.class));
    m.put(byte.class, Arrays.asList(short.class, int.class, long.class, float.class, double.class));
    m.put(boolean.class, Arrays.asList());
    m.put(void.class, Arrays.asList());
    PRIMITIVE_SUPERTYPE = m;
  }

  /** Order fields deterministically by name. */
  public static final Comparator<Field> FIELD_SORTER = (f1, f2) -> f1.getName().compareTo(f2.getName());

  /**
   * Gets the {@link Class} which corresponds to a given ASM {@link Type}.
   *
   * @param type ASM type.
   * @return Related Class.
   * @throws ClassNotFoundException when class cannot be found.
   */
  public static Class<?> getClassFromType(Type type, ClassLoader loader)
      throws ClassNotFoundException {
    // Primitive sorts map straight to their class; only array and object sorts use the loader.
    switch (type.getSort()) {
      case Type.VOID:
        return void.class;
      case Type.BOOLEAN:
        return boolean.class;
      case Type.CHAR:
        return char.class;
      case Type.BYTE:
        return byte.class;
      case Type.SHORT:
        return short.class;
      case Type.INT:
        return int.class;
      case Type.FLOAT:
        return float.class;
      case Type.LONG:
        return long.class;
      case Type.DOUBLE:
        return double.class;
      case Type.ARRAY:
        {
          // Class.forName expects array names in descriptor form with dots, e.g.
          // "[Ljava/lang/String;" becomes "[Ljava.lang.String;". Passing false keeps static
          // initializers from running.
          final String name = type.getDescriptor().replace('/', '.');
          return Class.forName(name, false, loader);
        }
      case Type.OBJECT:
        {
          return Class.forName(type.getClassName(), false, loader);
        }
      default:
        // Method sorts have no Class counterpart.
        throw new AssertionError(type.getSort() + ": invalid ASM type sort");
    }
  }

  /** A method descriptor: argument types in parentheses, then the return type. */
  private static final Pattern METHOD_DESCRIPTOR =
      Pattern.compile("\\((\\[*([ZBCSIJFD]|L[^;]+;))*\\)(V|\\[*([ZBCSIJFD]|L[^;]+;))");

  /** Whether the method descriptor, such as {@code (I)V}, is well formed, so its types can be looked up. */
  public static boolean isSupported(final String descriptor) {
    return descriptor != null && METHOD_DESCRIPTOR.matcher(descriptor).matches();
  }

  /** Check if the class name is that of an array of primitives. */
  public static boolean isClassArrayOfPrimitives(final String className) {
    // Expects a descriptor-style name. getElementType strips every dimension, so "[[I" gives true
    // and "[Ljava/lang/String;" gives false.
    List<Type> PRIMITIVE_TYPES =
        Arrays.asList(
            Type.INT_TYPE,
            Type.BOOLEAN_TYPE,
            Type.CHAR_TYPE,
            Type.DOUBLE_TYPE,
            Type.BYTE_TYPE,
            Type.FLOAT_TYPE,
            Type.LONG_TYPE,
            Type.SHORT_TYPE);

    // Names without a leading '[' return false without ever being parsed as a descriptor.
    if (className.startsWith("[")) {
      final Type elementType = Type.getType(className).getElementType();
      return PRIMITIVE_TYPES.contains(elementType);
    }

    return false;
  }

  /**
   * Find the most specific method declared in a class or any of its parents. Note that this method
   * does not perform late binding, it always returns the method provably used. For instance, calls
   * on distinct private methods with the same signature will resolve each call to their respective
   * declaring classes. Calls on public methods with the same signature will always resolve in the
   * most specific one and not on a specific subclass.
   *
   * @param clazz the Class to search
   * @param name the name of the method to search for
   * @param arguments the method arguments
   */
  public static Method getDeclaredMethodRecursiveOrThrow(
      Class<?> clazz, String name, Class<?>... arguments) throws NoSuchMethodException {
    // Use data structure preserving insertion order.
    final Set<Class<?>> seen = new LinkedHashSet<>();
    // Keep the first dependencies error we encounter
    NoClassDefFoundError depsError = null;

    // Try calling all classes in clazz hierarchy.
    for (Class<?> superclass : SuperclassIterator.forClass(clazz)) {
      try {
        // Recorded before the lookup, so a class whose lookup throws is still skipped in the
        // second loop. Superclasses are tried nearest first, so an override in clazz or a closer
        // ancestor wins.
        seen.add(superclass);
        final Method method = superclass.getDeclaredMethod(name, arguments);
        // To find the most specific method, we need to ignore private methods
        // from parents classes.
        if (Modifier.isPrivate(method.getModifiers()) && clazz != superclass) {
          // Private methods of ancestors are not inherited, so they are passed over; a private
          // method declared in clazz itself is returned.
          continue;
        }

        return method;
      } catch (NoSuchMethodException ignored) {
        // Not found, we will try one of the parent classes or perhaps an
        // interface method.
      } catch (NoClassDefFoundError e) {
        // An important dependency is missing.
        if (depsError == null) {
          // Only the first missing-dependency error is kept. It is rethrown only if no method is
          // found anywhere, and then takes precedence over NoSuchMethodException.
          depsError = e;
        }
      }
    }

    // We could try calling all classes and interfaces.
    for (Class<?> typeToTry : getParentTypes(clazz)) {
      // getParentTypes also yields the superclasses tried above, so those are skipped; what
      // remains is mainly interfaces, e.g. for default methods.
      if (seen.contains(typeToTry)) {
        continue;
      }
      // Make sure we don't retry the same class.
      seen.add(typeToTry);

      try {
        final Method method = typeToTry.getDeclaredMethod(name, arguments);
        // To find the most specific method, we need to ignore private methods
        // from parents classes.
        if (Modifier.isPrivate(method.getModifiers()) && clazz != typeToTry) {
          continue;
        }

        return method;
      } catch (NoSuchMethodException ignored) {
        // Not found, we will try one of the interfaces next.
      } catch (NoClassDefFoundError e) {
        // An important dependency is missing.
        if (depsError == null) {
          depsError = e;
        }
      }
    }

    // Still not found, we try on Object.
    try {
      return Object.class.getDeclaredMethod(name, arguments);
    } catch (NoSuchMethodException e) {
      // Not found, we may have a deps error.
      if (depsError != null) {
        throw depsError;
      } else {
        throw e;
      }
    }
  }

  /**
   * Find a class or super-class method using recursion
   *
   * @param clazz the Class to search
   * @param name the name of the method to search for
   * @return the loaded method
   */
  public static Method getDeclaredMethodRecursive(
      Class<?> clazz, String name, Class<?>... arguments) {
    try {
      // A missing method becomes an unchecked RuntimeException naming class and method. A missing
      // dependency becomes a BaseException whose class name is taken from the error message via
      // Utils.toBinaryName.
      return getDeclaredMethodRecursiveOrThrow(clazz, name, arguments);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(String.format("Cannot lookup %s.%s", clazz.getName(), name), e);
    } catch (NoClassDefFoundError e) {
      throw new BaseException(
          new ClassLoadingMessage(
              ClassName.ofString(Utils.toBinaryName(e.getMessage())), e));
    }
  }

  /**
   * DEFAULT stands for package-private, where no access flag is set.
   */
  public enum AccessModifier {
    PUBLIC,
    PROTECTED,
    PRIVATE,
    DEFAULT
  }

  /** Get the {@link AccessModifier type of access modifier} from the {@code int} modifier
   *
   * @param mod The int modifier from which the {@link AccessModifier access modifier} is derived
   * @return The {@link AccessModifier access modifier} from the given {@code int} modifier.
   */
  public static AccessModifier getAccessModifier(int mod) {
    // Checked in the order public, protected, private; a modifier set with none of these flags
    // yields DEFAULT.
    if (Modifier.isPublic(mod)) {
      return AccessModifier.PUBLIC;
    } else if (Modifier.isProtected(mod)) {
      return AccessModifier.PROTECTED;
    } else if (Modifier.isPrivate(mod)) {
      return AccessModifier.PRIVATE;
    } else {
      return AccessModifier.DEFAULT;
    }
  }

  /**
   * Get a jbmc-friendly signature out of an Executable.
   *
   * @param executable either a Method or Constructor
   * @return a jbmc-suitable signature
   */
  public static String getJBMCSignature(Executable executable) {
    // Yields e.g. "java.lang.String.length:()I"; constructors use "<init>" as the name, e.g.
    // "java.lang.Object.<init>:()V".
    if (executable instanceof Method) {
      Method method = (Method) executable;
      return String.format(
          "%s.%s:%s",
          executable.getDeclaringClass().getName(), method.getName(), Type.getMethodDescriptor(method));
    } else {
      // The assert runs only with assertions enabled; without them a non-constructor fails at the
      // cast with ClassCastException.
      assert (executable instanceof Constructor) : executable + " is neither method nor constructor";
      Constructor<?> constructor = (Constructor<?>) executable;
      return String.format(
          "%s.%s:%s",
          executable.getDeclaringClass().getName(),
          "<init>",
          Type.getConstructorDescriptor(constructor));
    }
  }

  /**
   * Gets the class for its corresponding one dimensional array type.
   *
   * @param componentType Class's array component type.
   * @return Array class.
   */
  public static Class<?> getArrayType(Class<?> componentType) {
    // Builds the forName array name from the component descriptor: int gives "[I", String gives
    // "[Ljava.lang.String;" and String[] gives "[[Ljava.lang.String;".
    final String className = "[" + Type.getDescriptor(componentType).replace('/', '.');
    try {
      // Uses the component's own loader, which is null for bootstrap classes; forName treats null
      // as the bootstrap loader.
      return Class.forName(className, false, componentType.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new AssertionError("Unreachable");
    }
  }

  /** Return the class's declared method. Null if no such method */
  public static Method getDeclaredMethod(
      Class<?> clazz, String methodName, Class<?>... parameterTypes) {
    // Returns null rather than throwing, so callers must check.
    Method method = null;
    try {
      method = clazz.getDeclaredMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      // do nothing this will return a null Method
    }
    return method;
  }

  /** Checks if a method is generic, that is has at least one type parameter; */
  public static boolean isMethodGeneric(Method method) {
    return method.getTypeParameters().length > 0;
  }

  /**
   * Overload for when the method is not provided directly, but instead the clazz, methodName and
   * parameter types are provided. The method must be declared in clazz.
   */
  public static boolean isMethodGeneric(
      Class<?> clazz, String methodName, Class<?>... parameterTypes) {
    // If the method is not declared in clazz itself, getDeclaredMethod yields null and the call
    // below throws NullPointerException. Inherited methods are not searched.
    return isMethodGeneric(getDeclaredMethod(clazz, methodName, parameterTypes));
  }

  public static boolean isFinal(final Field field) {
    // requireNonNull makes a null field fail here with NullPointerException.
    return (Objects.requireNonNull(field).getModifiers() & Modifier.FINAL) != 0;
  }

  public static boolean isSealed(final Class<?> aClass) {
    try {
      // Class.isSealed is looked up reflectively, so this runs on runtimes whose Class lacks it;
      // there the lookup fails and the result is false. aClass.getClass() is Class itself, so the
      // method is invoked on aClass.
      return (boolean) aClass.getClass().getDeclaredMethod("isSealed").invoke(aClass);
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      return false;
    }
  }

  public static boolean isStatic(final Field field) {
    return (field.getModifiers() & Modifier.STATIC) != 0;
  }

  public static Object readStaticField(final Field field) throws IllegalAccessException {
    // setAccessible comes first so private static fields can be read. A non-static field makes
    // get(null) throw NullPointerException.
    field.setAccessible(true);
    // For a synthetic field, a declared no-argument method of the same name is invoked first for
    // its side effects and its result is dropped. A missing or throwing method is ignored and the
    // field is read regardless; IllegalAccessException still propagates.
    if (field.isSynthetic()) {
      // accessor may be needed for init
      try {
        Method syntheticMethod = field.getDeclaringClass().getDeclaredMethod(field.getName());
        syntheticMethod.setAccessible(true);
        syntheticMethod.invoke(null);
      } catch (NoSuchMethodException | InvocationTargetException ignore) {
        // do nothing
      }
    }
    return field.get(null);
  }

  /** Checks that a method is static; */
  public static boolean isStatic(Method method) {
    return Modifier.isStatic(method.getModifiers());
  }

  /** Get a constructor from a class. Throws runtime error if no such constructor */
  public static Constructor<?> getDeclaredConstructor(Class<?> clazz, Class<?>... arguments) {
    try {
      // Only constructors declared on clazz itself are found. Failure becomes unchecked, with a
      // message listing the argument classes.
      return clazz.getDeclaredConstructor(arguments);
    } catch (NoSuchMethodException e) {
      final String fmt = "Unable to find constructor: class '%s', args %s";
      throw new RuntimeException(String.format(fmt, clazz.getName(), Arrays.asList(arguments)), e);
    }
  }

  /** Checks that a method is static; */
  public static boolean isMethodStatic(Method method) {
    return Modifier.isStatic(method.getModifiers());
  }

  public static boolean isAbstractClassOrInterface(final Class<?> clazz) {
    return Modifier.isAbstract(clazz.getModifiers());
  }

  public static Class<?> getClassForName(String className, ClassLoader loader)
      throws ClassNotFoundException {
    // Primitive names are mapped by hand because Class.forName cannot load primitive types. All
    // other names go through Utils.toBinaryName and are loaded without initialization.
    switch (className) {
      case "void":
        return void.class;
      case "boolean":
        return boolean.class;
      case "char":
        return char.class;
      case "byte":
        return byte.class;
      case "int":
        return int.class;
      case "short":
        return short.class;
      case "long":
        return long.class;
      case "float":
        return float.class;
      case "double":
        return double.class;
      default:
        final String name = Utils.toBinaryName(className);
        return Class.forName(name, false, loader);
    }
  }

  public static Class<?>[] getParameterTypesFromDescriptor(
      String descriptor, ClassLoader classLoader) {

    // E.g. "(I[Ljava/lang/String;)V" gives {int.class, String[].class}; the return type is
    // ignored. Any unloadable parameter class aborts with a RuntimeException.
    final Type[] argTypes = Type.getMethodType(descriptor).getArgumentTypes();
    final Class<?>[] paramTypes = new Class<?>[argTypes.length];
    try {
      for (int i = 0; i != argTypes.length; i++) {
        paramTypes[i] =
            ReflectionUtils.getClassFromType(argTypes[i], classLoader);
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Unable to find class '" + e.getMessage() + ";", e);
    }
    return paramTypes;
  }

  /**
   * Find a class field using recursion
   *
   * @param clazz the Class to search
   * @param fieldName the name of the field to search for
   * @return the loaded field
   */
  public static Field getDeclaredFieldRecursive(Class<?> clazz, String fieldName)
      throws NoSuchFieldException {
    // Walks superclasses only, nearest first, so a field shadowing an ancestor's is returned and
    // interface constants are never found.
    for (Class<?> targetClazz = clazz;
        targetClazz != null;
        targetClazz = targetClazz.getSuperclass()) {
      try {
        return targetClazz.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        // continue up class hierarchy
      }
    }
    throw new NoSuchFieldException(
        String.format("Couldn't find field %s in %s", fieldName, clazz.getName()));
  }

  /**
   * Find fully qualified fields from leaf to root of {@code clazz}'s hierarchy, keeping only those
   * fields that satisfy a predicate
   *
   * @param clazz the Class whose fields we list
   * @param includeField only include fields satisfying this predicate
   * @return a list of the qualified field names
   */
  public static List<FieldIdentifier> fullyQualifiedFieldNames(
      Class<?> clazz, Predicate<Field> includeField) {
    List<FieldIdentifier> results = new ArrayList<>();
    // Leaf class first. A field name declared in several classes appears once per declaring class,
    // each with its own class name. Interfaces are not visited.
    for (Class<?> targetClazz = clazz; targetClazz != null; targetClazz = targetClazz.getSuperclass()) {
      final String fqClassName = targetClazz.getName();
      results.addAll(
          ClassUtils.getDeclaredFields(targetClazz).stream()
              .filter(includeField)
              .map(x -> new FieldIdentifier(Utils.toBinaryName(fqClassName), x.getName()))
              .collect(Collectors.toList()));
    }

    return results;
  }

  /**
   * Find fully qualified fields of each list element's hierarchy, keeping only those fields that
   * satisfy a predicate
   *
   * @param clazzes the Class collection whose fields we list
   * @param includeField only include fields satisfying this predicate
   * @return a list of the qualified field names, in alphabetical order and each at most once.
   */
  public static List<FieldIdentifier> fullyQualifiedFieldNames(
      List<Class<?>> clazzes, Predicate<Field> includeField) {
    // Sorting by string form fixes the output order whatever the input order. distinct then drops
    // repeats from shared ancestors, relying on FieldIdentifier equality.
    return clazzes.stream()
        .flatMap(c -> fullyQualifiedFieldNames(c, includeField).stream())
        .sorted(Comparator.comparing(FieldIdentifier::toString))
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Compute the parent classes of a type or a class.
   *
   * @return an ordered set of parent classes.
   */
  public static Set<Class<?>> getParentClasses(Class<?> clazz) {
    Set<Class<?>> parents = new LinkedHashSet<>();
    // Primitives yield their widening targets, e.g. int gives long, float and double.
    if (clazz.isPrimitive()) {
      parents.addAll(PRIMITIVE_SUPERTYPE.get(clazz));
    } else if (clazz.isArray()) {
      // Arrays have Object as parent, plus the array of each parent type of the component, so
      // String[] gets Object[].
      parents.add(Object.class);
      for (Class<?> parentComponentType : ReflectionUtils.getParentTypes(clazz.getComponentType())) {
        parents.add(ReflectionUtils.getArrayType(parentComponentType));
      }
    } else {
      // Object is added first, so it leads the set; the superclass walk re-adds it without moving
      // it. Object itself has no parents, and an interface gets only Object since its
      // getSuperclass is null.
      if (clazz != Object.class) {
        parents.add(Object.class);
      }
      clazz = clazz.getSuperclass();
      while (clazz != null) {
        parents.add(clazz);
        clazz = clazz.getSuperclass();
      }
    }

    return parents;
  }

  /**
   * Recursively from a class or an interface, compute its parent interfaces
   *
   * @param clazz the class (or interface) for which parent interfaces are computed.
   * @return a set of interfaces that are parents of {@code clazz}.
   */
  public static Set<Class<?>> getParentInterfaces(final Class<?> clazz) {
    final Set<Class<?>> parents = new LinkedHashSet<>();
    // Depth first: each interface is followed by its own parents. An interface reached through
    // several paths keeps its first position. clazz itself is not included.
    for (Class<?> iface : ClassUtils.getInterfaces(clazz)) {
      parents.add(iface);
      parents.addAll(getParentInterfaces(iface));
    }
    return parents;
  }

  /**
   * Compute the parents classes and interfaces of a class or an interface
   *
   * @param clazz the class or interface whose types are computed.
   * @return a set of types that are parents of {@code clazz}.
   */
  public static Set<Class<?>> getParentTypes(Class<?> clazz) {
    Set<Class<?>> parents = new LinkedHashSet<>();
    // clazz's own interfaces come first, then each parent class followed by its interfaces. clazz
    // itself is never included, so getMinimalUpperBounds adds it back.
    parents.addAll(getParentInterfaces(clazz));
    for (Class<?> superclass : getParentClasses(clazz)) {
      parents.add(superclass);
      parents.addAll(getParentInterfaces(superclass));
    }

    return parents;
  }

  /** Get all parent methods */
  public static Set<Method> getParentMethods(final Method method) {
    final String name = method.getName();
    final Class<?>[] parameterTypes = method.getParameterTypes();
    Set<Method> result = new LinkedHashSet<>();
    // Matches exact parameter types only, without comparing return types or modifiers, so private
    // and static parent methods with the same signature are included. The method's own declaring
    // class is not searched.
    Set<Class<?>> parents = ReflectionUtils.getParentTypes(method.getDeclaringClass());
    for (Class<?> c : parents) {
      try {
        final Method m = c.getDeclaredMethod(name, parameterTypes);
        result.add(m);
      } catch (NoSuchMethodException ignored) {
        // Do nothing
      }
    }

    return result;
  }

  /**
   * Convert a primitive Class to a its boxed-type. Non-primitives and already boxed types are
   * returned as they are.
   */
  public static Class<?> box(Class<?> clazz) {
    // Matching on getName means wrapper and other reference types fall to default and come back
    // unchanged.
    switch (clazz.getName()) {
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
        return clazz;
    }
  }

  public static String box(final String diffblueSignature) {
    // Accepts either a Java keyword or a one-letter descriptor and returns the boxed type's
    // descriptor, e.g. "I" and "int" both give "Ljava/lang/Integer;". Other input, like
    // "Ljava/lang/String;", is returned as given.
    switch (diffblueSignature) {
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
        return diffblueSignature;
    }
  }

  /**
   * Convert a box-type Class into its primitive equivalent. For example: {@literal
   * Class<Boolean>}
   * is changed into {@literal boolean.class}. If the Class argument is not a
   * box-type the Class is returned as is.
   */
  public static Class<?> unbox(Class<?> clazz) {
    // Inverse of box(Class): only the nine wrapper types change, so box(unbox(c)) == c for each of
    // them.
    switch (clazz.getName()) {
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
        return clazz;
    }
  }

  /**
   * Convert a box-type class name into its primitive equivalent. For example: {@code
   * java.lang.Boolean} is changed into {@literal boolean}. If the argument is not a
   * box-type the name is returned as is.
   */
  public static String unbox(String className) {
    // Keyed on dotted names; descriptors such as "Ljava/lang/Integer;" are returned unchanged.
    switch (className) {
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
        return className;
    }
  }


  /**
   * Given a collection of classes and interfaces, return a set of all minimal types that are upper
   * bound for all the classes and interfaces of the collection.
   */
  public static Collection<Class<?>> getMinimalUpperBounds(
      Collection<Class<?>> classes) {
    // Without this early return, upperBounds would stay null and be passed on to getMinimalTypes.
    if (classes.isEmpty()) {
      return Collections.emptySet();
    }
    Set<Class<?>> upperBounds = null;
    // Compute classes and interfaces that are upper bounds to
    // the classes
    boolean first = true;
    for (Class<?> clazz : classes) {
      // We need to be careful to make sure the classes is retained.
      final Set<Class<?>> parentsAndClass = ReflectionUtils.getParentTypes(clazz);
      // getParentTypes excludes the class itself, so it is added here. Otherwise {Number, Integer}
      // would lose Number as its bound.
      parentsAndClass.add(clazz);
      if (first) {
        upperBounds = parentsAndClass;
        first = false;
      } else {
        // The first class's set is a fresh set from getParentTypes, so narrowing it in place is
        // allowed. For Integer and Long, Number and Object both survive, and getMinimalTypes then
        // drops Object as a parent of Number.
        upperBounds.retainAll(parentsAndClass);
      }
    }

    return getMinimalTypes(upperBounds);
  }

  /**
   * Given a list of classes and interfaces, returns a collection
   * with the minimal types of this list.
   */
  public static Collection<Class<?>> getMinimalTypes(
      Collection<Class<?>> classes) {
    // Start with all classes and remove the parents of all classes.
    final Set<Class<?>> copy = new LinkedHashSet<>(classes);
    // Parents are gathered over the whole input, so any element that is an ancestor of another is
    // removed. Duplicates collapse and input order is kept.
    final Set<Class<?>> parents = new LinkedHashSet<>();
    for (Class<?> clazz : classes) {
      parents.addAll(getParentTypes(clazz));
    }
    copy.removeAll(parents);

    return copy;
  }

  /**
   * Given a list of classes and interfaces, return a set of all maximal types
   */
  public static Collection<Class<?>> getMaximalTypes(
      Collection<Class<?>> classes) {

    // Keeps types with no ancestor in the collection, e.g. {Object, String} keeps only Object.
    // disjoint calls contains on classes, so a List input costs a linear scan per type.
    final Predicate<Class<?>> noOtherClassIsASuperType =
        maximal -> Collections.disjoint(getParentTypes(maximal), classes);

    return classes.stream()
        .filter(noOtherClassIsASuperType)
        .collect(StreamCollectors.toSet());
  }

  /**
   * Check that a qualified class name is present in a list of annotations
   *
   * @param annotations list of annotations to search for
   * @param candidates list of annotations to match against
   * @return true if the qualified classname is present
   */
  public static boolean hasAnnotationAnyOf(Annotation[] annotations, List<ClassName> candidates) {
    // Comparing by name rather than Class identity lets annotation types loaded by different class
    // loaders still match.
    final Set<String> qualifiedCandidateNames = setOfQualifiedClassNames(candidates);
    return Arrays.stream(annotations)
        .map(Annotation::annotationType)
        .map(Class::getName)
        .anyMatch(qualifiedCandidateNames::contains);
  }

  public static Set<String> setOfQualifiedClassNames(List<ClassName> candidates) {
    return candidates.stream().map(ClassName::getQualifiedClassName).collect(StreamCollectors.toSet());
  }

  /**
   * Returns if the given class has any of the provided annotations.
   *
   * @param clazz the class
   * @param candidates the a list of candidates ClassName complete with the package name.
   * @return true if clazz has annotation as part of any of the candidate annotations.
   */
  public static boolean hasAnnotationAnyOf(Class<?> clazz, final List<ClassName> candidates) {
    final Set<String> candidatesQualifiedNames = setOfQualifiedClassNames(candidates);

    return ClassUtils.hasAnnotation(
        clazz,
        annotation -> {
          return candidatesQualifiedNames.contains(annotation.annotationType().getName());
        });
  }

  /** Checks if a class has the given annotation */
  public static boolean hasAnnotation(Class<?> clazz, ClassName annotation) {
    return hasAnnotationAnyOf(clazz, Collections.singletonList(annotation));
  }

  /**
   * Returns if the given executable has any of the provided annotations.
   *
   * @param executable the executable
   * @param candidates the a list of candidates ClassName complete with the package name.
   * @return true if executable has annotation as part of any of the candidate annotations.
   */
  public static boolean hasAnnotationAnyOf(Executable executable, final List<ClassName> candidates) {
    final Annotation[] annotations = executable.getAnnotations();
    return hasAnnotationAnyOf(annotations, candidates);
  }

  /**
   * Find an annotation
   *
   * @param annotations the annotations
   * @param annotationClassName the qualified class name of the annotation
   * @return the annotation, or empty optional
   */
  public static Optional<Annotation> findAnnotation(
      Annotation[] annotations, ClassName annotationClassName) {
    // Returns the first annotation whose type name matches, compared by name as in
    // hasAnnotationAnyOf.
    return Stream.of(annotations)
        .filter(
            annotation ->
                annotationClassName
                    .getQualifiedClassName()
                    .equals(annotation.annotationType().getName()))
        .findFirst();
  }

  /**
   * Check if the descriptor suggests the method returns a JCL class, i.e. a public JDK class.
   *
   * @param descriptor the method descriptor as a string
   * @return true if the descriptor suggests the method returns a JCL class
   */
  public static boolean returnsJclType(final String descriptor) {
    // Primitives have their descriptor letter as internal name and arrays their descriptor, e.g.
    // "[Ljava/lang/String;", so neither matches. matches needs the whole name to fit, so
    // "java/util/List" qualifies while "javafx/..." does not.
    final String internalName = Type.getReturnType(descriptor).getInternalName();
    return internalName.matches("javax?/.*");
  }

  /**
   * Check if the method is a build method. A build method is expected to be named {@code build},
   * have a non-{@code void} return type and return a non-JCL instance.
   *
   * @param methodIdentifier the {@link MethodIdentifier} to check.
   * @return true if the method is a build method.
   */
  public static boolean isBuildMethod(MethodIdentifier methodIdentifier) {
    // E.g. build with "()LWidget;" qualifies, while "()V" and "()Ljava/lang/String;" do not.
    return methodIdentifier.methodName.equals("build")
        && !Type.getReturnType(methodIdentifier.descriptor).getClassName().equals("void")
        && !ReflectionUtils.returnsJclType(methodIdentifier.descriptor);
  }

  /**
   * Lower bound for class instance:
   * Has instance fields if it has instance fields
   * or methods or its parents has.
   */
  public static boolean hasInstanceMembers(Class<?> thisClass) {
    // Recursion ends here. Object's own methods do not count, so a class that only inherits them
    // gives false.
    if (thisClass.equals(Object.class)) {
      return false;
    }

    final boolean thisHasInstanceFields =
        ClassUtils.hasDeclaredField(thisClass, f -> !Modifier.isStatic(f.getModifiers()));
    final boolean thisHasInstanceMethods =
        ClassUtils.hasDeclaredMethod(thisClass, m -> !Modifier.isStatic(m.getModifiers()));

    if (thisHasInstanceFields || thisHasInstanceMethods) {
      return true;
    }

    // Static members never count, and only the superclass chain is walked, not interfaces.
    return thisClass.getSuperclass() != null && hasInstanceMembers(thisClass.getSuperclass());
  }

  /**
   * Use reflection to get a method or constructor
   *
   * @param clazz declaring class
   * @param methodName either fully qualified method name, or "&lt;init&gt;" for constructors
   * @param parameterTypes the parameter class types
   * @return the loaded method or constructor
   */
  public static Executable getExecutable(
      Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
    try {
      // Constructors are not inherited, so only clazz's own are looked up; methods are searched
      // through the hierarchy. NoClassDefFoundError is not caught and reaches the caller.
      if (methodName.equals("<init>")) {
        return clazz.getDeclaredConstructor(parameterTypes);
      }

      return getDeclaredMethodRecursiveOrThrow(clazz, methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      final String fmt = "Cannot load executable %s.%s(%s)";
      final String message =
          String.format(
              fmt,
              clazz.getName(),
              methodName,
              Stream.of(parameterTypes)
                  .map(paramClazz -> paramClazz.getName())
                  .collect(Collectors.joining(", ")));
      throw new ReflectionException(message, e);
    }
  }

  public static Collection<Object> getAllFieldValuesBestEffort(Object o) {
    Collection<Object> allFieldValues = new ArrayList<>();
    // Only fields declared on the runtime class are read, not inherited ones; static fields are
    // included. Primitive values are boxed.
    for (Field declaredField : o.getClass().getDeclaredFields()) {
      try {
        // setAccessible can throw an unchecked exception for encapsulated module members. Such
        // fields are skipped, so the result may be shorter than the field count.
        declaredField.setAccessible(true);
        allFieldValues.add(declaredField.get(o));
      } catch (RuntimeException | IllegalAccessException ex) {
        // If we cannot access a field value we will not add it to the list returned by this
        // function
      }
    }

    return allFieldValues;
  }

  private ReflectionUtils() {}

  /**
   * Try to load a class.
   *
   * @param classLoader class loader
   * @param className class to load
   * @return optional class if found
   */
  public static Optional<Class<?>> tryToLoadClass(
      final ClassLoader classLoader, final String className) {
    try {
      // Besides absent classes, a class that is found but fails to link also yields empty.
      return Optional.of(classLoader.loadClass(className));
    } catch (ClassNotFoundException | LinkageError e) {
      // Linkage errors cover classes with missing dependencies
      return Optional.empty();
    }
  }

  /**
   * Whether a test can name the class: not one of the JDK's sensitive classes (com.sun, sun, jdk)
   * and not an anonymous or local class ({@code Outer$1}, {@code Outer$1Local}).
   */
  public static boolean isAccessibleClass(final String className) {
    return !TypeNames.isJdkClassName(className) && !className.matches(".*\\$\\d.*");
  }

  /**
   * Whether code in the package can call the executable: a public member of a public class, or a
   * member that is not private of a class in that same package.
   */
  public static boolean isAccessibleFrom(final Executable executable, final String packageName) {
    final Class<?> owner = executable.getDeclaringClass();
    final int modifiers = executable.getModifiers();
    if (Modifier.isPublic(modifiers) && Modifier.isPublic(owner.getModifiers())) {
      return true;
    }
    return !Modifier.isPrivate(modifiers)
        && !Modifier.isPrivate(owner.getModifiers())
        && TypeNames.packageOf(owner).equals(packageName);
  }

  /**
   * Whether the class is a plain object that holds data: a concrete class outside the JDK, no
   * enum, array or primitive, with at least one instance field.
   */
  public static boolean isPojo(final Class<?> clazz) {
    return !clazz.isPrimitive() && !clazz.isArray() && !clazz.isEnum() && !clazz.isInterface()
        && !Modifier.isAbstract(clazz.getModifiers()) && !clazz.getName().startsWith("java.")
        && ClassUtils.allFields(clazz).stream().anyMatch(f -> !Modifier.isStatic(f.getModifiers()));
  }
}
