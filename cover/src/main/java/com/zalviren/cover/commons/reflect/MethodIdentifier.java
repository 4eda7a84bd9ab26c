package com.zalviren.cover.commons.reflect;

import com.zalviren.shaded.org.objectweb.asm.Type;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.intellij.lang.annotations.Language;

/**
 * Identifies a method using its class name, method name and descriptor.
 *
 * The JBMC signature of a method has the form CLASS_NAME.METHOD_NAME:DESCRIPTOR,
 * where nested classes are separated by $ signs and constructors are named
 * {@code <init>}.
 *
 * The method identifier can also be written to and read from JSON with Jackson.
 */
public class MethodIdentifier implements Comparable<MethodIdentifier> {
  /**
   * Matches '$', then digits, then a non-digit anywhere in the name, e.g. "Outer$1Local".
   */
  private static final Pattern LOCAL_CLASS_REGEX = Pattern.compile("\\$\\d+\\D");
  /**
   * Matches '$' and digits at the very end of the name, e.g. "Outer$1".
   */
  private static final Pattern ANONYMOUS_CLASS_REGEX = Pattern.compile("\\$\\d+$");

  @JsonIgnore
  public final String className;
  @JsonIgnore
  public final String methodName;
  @JsonIgnore
  public final String descriptor;
  // The descriptor without the return type, used for equality and ordering.
  @JsonIgnore
  private final String descriptorWithoutReturnType;

  /**
   * Parses a {@code MethodIdentifier} from a JBMC method signature.
   *
   * @param methodName the JBMC method signature
   * @return a {@code MethodIdentifier} instance
   * @throws IllegalArgumentException if the signature is malformed
   */
  public static MethodIdentifier parse(String methodName)
    throws IllegalArgumentException {
    int descriptorIndex = methodName.indexOf(':');
    if (descriptorIndex == -1 || descriptorIndex == methodName.length() - 1) {
      String error = "'" + methodName + "': illegal JBMC method signature";
      throw new IllegalArgumentException(error);
    }

    String descriptor = methodName.substring(descriptorIndex + 1);
    // This check runs only with -ea. Without it, a descriptor not starting with '(' is accepted.
    assert (descriptor.startsWith("(")) :
      "'" + methodName + "': descriptor should start with '('";

    // The last '.' is taken because the class name itself contains dots. A dot after the ':' is
    // rejected below. Example: "java.util.List.get:(I)Ljava/lang/Object;" gives class
    // "java.util.List", method "get" and descriptor "(I)Ljava/lang/Object;".
    int methodNameIndex =
      methodName.lastIndexOf('.');
    if (methodNameIndex == -1 || methodNameIndex >= descriptorIndex) {
      String error = "'" + methodName + "': illegal JBMC method signature";
      throw new IllegalArgumentException(error);
    }

    String methodNameOnly = methodName.substring(methodNameIndex + 1, descriptorIndex);
    String className = methodName.substring(0, methodNameIndex);

    return new MethodIdentifier(className, methodNameOnly, descriptor);
  }

  /**
   * Creates a method identifier from its fields.
   *
   * @param className the name of the declaring class
   * @param methodName the method's name
   * @param descriptor the method's descriptor
   * @return a {@code MethodIdentifier} instance
   */
  @JsonCreator
  public static MethodIdentifier of(@JsonProperty("className") String className,
                                    @JsonProperty("methodName") String methodName,
                                    @JsonProperty("descriptor") String descriptor) {
    return new MethodIdentifier(className, methodName, descriptor);
  }

  /**
   * Creates a method identifier from its simple name and descriptor.
   *
   * @param className the name of the declaring class
   * @param partial a {@code PartialMethodIdentifier} denoting an unqualified method,
   *                without its enclosing class name
   * @return a {@code MethodIdentifier} instance
   */
  public static MethodIdentifier of(String className, PartialMethodIdentifier partial) {
    return new MethodIdentifier(className, partial.name, partial.descriptor);
  }

  /**
   * Converts a method identifier used for the Java agent to a method identifier.
   *
   * @param method a {@code AgentMethodIdentifier} instance containing a method's
   *               information
   * @return a {@code MethodIdentifier} instance
   */
  public static MethodIdentifier of(AgentMethodIdentifier method) {
    return new MethodIdentifier(method.className, method.methodName, method.descriptor);
  }

  /**
   * Creates a method identifier from the JVM Class API objects.
   * <p>
   * <b>Warning:</b> trying to refer to a method or constructor that is not declared
   * in the class results in an IllegalArgumentException being thrown.
   * @param clazz          the class containing the method
   * @param methodName     the method's name
   * @param parameterTypes the method's parameters' types
   * @return a {@code MethodIdentifier} instance
   */
  public static MethodIdentifier of(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
    final Executable executable;
    try {
      // A constructor cannot be looked up as a method, so the "<init>" name is routed to
      // getDeclaredConstructor. Both lookups see only members declared in clazz itself, not
      // inherited ones.
      if (Methods.CONSTRUCTOR_NAME.equals(methodName)) {
        executable = clazz.getDeclaredConstructor(parameterTypes);
      } else {
        executable = clazz.getDeclaredMethod(methodName, parameterTypes);
      }
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("Method or constructor not found", e);
    }
    return of(executable);
  }

  /**
   * Creates a method identifier from a {@code java.lang.Executable} object.
   *
   * @param executable an {@code Executable} instance
   * @return a {@code MethodIdentifier} instance
   */
  public static MethodIdentifier of(Executable executable) {
    final String methodName;
    final Type type;
    if (executable instanceof Method) {
      methodName = executable.getName();
      type = Type.getType((Method) executable);
    } else if (executable instanceof Constructor) {
      methodName = Methods.CONSTRUCTOR_NAME;
      type = Type.getType((Constructor<?>) executable);
    } else {
      // Method and Constructor are the only Executable kinds handled here.
      throw new AssertionError("Executable is not Method or Constructor!");
    }
    String className = executable.getDeclaringClass().getName();
    // The ASM descriptor includes the return type, which is "V" for constructors.
    return new MethodIdentifier(className, methodName, type.getDescriptor());
  }

  // Error message used when more than one method matches in findByRegex.
  private static final String findReturnedUnexpectedNumberOfMethods = "%d methods/constructors declared/inherited in class '%s' contain the regular expression '%s', but only one was expected:%n%s";

  /**
   * Creates a method identifier by searching among the methods declared or inherited in the given class for a method
   * whose JBMC signature matches the given regular expression.
   * @param clazz The class in which to search for a method identifier
   * @param regex The regular expression describing the method identifier. This should be written assuming this
   *              will be matched against the JBMC signature.
   * @return A MethodIdentifier for the method of clazz that matches regex.
   * @throws IllegalArgumentException When no method or more than one method matches the regex
   * @see #findAll(Class)
   * @see #findAllByRegex(Class, String)
   */
  public static MethodIdentifier findByRegex(Class<?> clazz, @Language("RegExp") String regex) {
    final List<MethodIdentifier> methodIdentifiers = findExecutables(clazz, Pattern.compile(regex));
    if (methodIdentifiers.size() > 1) {
      String matching = MethodIdentifier.toString(methodIdentifiers);
      throw new IllegalArgumentException(String
        .format(findReturnedUnexpectedNumberOfMethods, methodIdentifiers.size(), clazz.getName(), regex, matching));
    } else if (methodIdentifiers.isEmpty()) {
      throw new IllegalArgumentException(String
          .format("No methods/constructors declared/inherited in class '%s' contain the regular expression '%s'",
            clazz.getName(), regex));
    }

    // At this point the list holds exactly one element.
    return methodIdentifiers.stream().findFirst().get();
  }

  /**
   * Lists all the method identifiers declared or inherited in the given class.
   * @param clazz The class in which to search for a method identifier.
   * @return A Collection of MethodIdentifiers for the class clazz.
   * @see #findByRegex(Class, String)
   * @see #findAllByRegex(Class, String)
   */
  public static Collection<MethodIdentifier> findAll(Class<?> clazz) {
    // An empty pattern matches every signature under find(), so this returns all identifiers.
    return findAllByRegex(clazz, "");
  }


  /**
   * Creates a collection of method identifiers by searching among the methods declared or inherited in the given class
   * for all method identifiers whose JBMC signature matches the given regular expression.
   * @param clazz The class in which to search for the method identifiers. See {@link #findByRegex(Class, String)}
   * @param regex The regular expression describing the method identifiers. See {@link #findByRegex(Class, String)}
   * @return A List of MethodIdentifiers which may be empty if the searched methods do not exist.
   * @see #findAll(Class)
   * @see #findByRegex(Class, String)
   */
  public static List<MethodIdentifier> findAllByRegex(Class<?> clazz, @Language("RegExp") String regex) {
    return findExecutables(clazz, Pattern.compile(regex))
        .stream().collect(Collectors.toList());
  }

  /**
   * Collects the identifiers of the methods declared in the given class, its public constructors and
   * its public methods including inherited ones, keeping those whose JBMC signature matches the pattern.
   * Duplicates are removed; identifiers that differ only in their return type count as equal.
   * @param clazz The class to extract method identifiers from.
   * @param pattern the regular expression to match the signature with
   * @return a non-null list of the matching method identifiers.
   */
  private static List<MethodIdentifier> findExecutables(Class<?> clazz, Pattern pattern) {
    // Declared methods include private ones but not inherited ones. getConstructors and getMethods
    // return public members only, and getMethods also returns inherited ones. The overlap is
    // removed by distinct(), which keeps the first occurrence in this order. Because equality
    // ignores the return type, methods differing only in return type collapse to one.
    final Stream<Executable> declaredMethods =
      Stream.concat(Stream.of(clazz.getDeclaredMethods()), Stream.of(clazz.getConstructors()));
    return Stream
      .concat(declaredMethods, Stream.of(clazz.getMethods()))
      .map(MethodIdentifier::of)
      .filter(methodIdentifier ->
        pattern.matcher(methodIdentifier.toJbmcSignature()).find()
      ).distinct()
      .collect(Collectors.toList());
  }

  public static String toString(List<MethodIdentifier> methods) {
    return methods.stream()
                  .map(MethodIdentifier::toJbmcSignature)
                  .collect(Collectors.joining(Methods.IDENTIFIER_LIST_SEPARATOR));
  }

  protected MethodIdentifier(String className, String methodName, String descriptor) {
    // catches class names given in internal form
    assert !className.contains("/") :
      "class name must not contain '/', but got " + className;
    // With assertions enabled, a null className already fails at contains() above with a
    // NullPointerException.
    this.className = Objects.requireNonNull(className);
    this.methodName = Objects.requireNonNull(methodName);
    this.descriptor = Objects.requireNonNull(descriptor);
    // This value backs equals, hashCode and compareTo, so all three ignore the return type.
    this.descriptorWithoutReturnType = Utils.extractParametersDescriptor(descriptor);
  }

  public String getClassName() {
    return className;
  }

  @JsonIgnore 
  public String getSimpleClassName() {
    return Utils.extractSimpleClassName(className);
  }

  public String getMethodName() {
    return methodName;
  }

  public String getDescriptor() {
    return descriptor;
  }

  @JsonIgnore 
  public String getPrettyDescriptor() {
    // Each argument type passes through Utils.extractSimpleClassName, and the results are joined
    // with ", ". The return type is dropped.
    Type methodType = Type.getMethodType(descriptor);
    return "(" + Stream.of(methodType.getArgumentTypes())
      .map(type -> Utils.extractSimpleClassName(type.getClassName()))
      .collect(Collectors.joining(", ")) + ")";
  }

  @JsonIgnore 
  public boolean isConstructor() {
    return Methods.CONSTRUCTOR_NAME.equals(methodName);
  }

  @JsonIgnore 
  public boolean isLocalClass() {
    return LOCAL_CLASS_REGEX.matcher(className).find();
  }

  @JsonIgnore 
  public boolean isAnonymousClass() {
    return ANONYMOUS_CLASS_REGEX.matcher(className).find();
  }

  /**
   * A descriptor does not record the varargs flag. Any method whose last parameter is an array
   * therefore counts as possibly varargs.
   */
  public boolean mightBeVarargs() {
    final Type type = Type.getMethodType(descriptor);
    final Type arrayType[] = type.getArgumentTypes();
    if (arrayType.length == 0) {
      return false; // A vararg needs at least one parameter of one type.
    }

    final Type lastType = arrayType[arrayType.length - 1];
    if (lastType.getSort() != Type.ARRAY) {
      return false; // A vararg needs a type of type array as the last parameter.
    }

    return true;
  }

  @Override
  public int hashCode() {
    // The return type must stay excluded here to agree with equals.
    return Objects.hash(className, methodName, descriptorWithoutReturnType);
  }

  /**
   * This equals ignores the return type (it is part of the descriptor),
   * as do {@link #hashCode()} and {@link #compareTo(MethodIdentifier)}.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MethodIdentifier)) {
      return false;
    }
    MethodIdentifier other = (MethodIdentifier) obj;
    return Objects.equals(className, other.className)
      && Objects.equals(methodName, other.methodName)
      && Objects.equals(descriptorWithoutReturnType, other.descriptorWithoutReturnType);
  }

  @Override
  public int compareTo(MethodIdentifier other) {
    // Orders by class name, then method name, then parameter descriptor.
    int cmp = this.className.compareTo(other.className);
    if (cmp == 0) {
      cmp = this.methodName.compareTo(other.methodName);
    }
    if (cmp == 0) {
      cmp = this.descriptorWithoutReturnType.compareTo(other.descriptorWithoutReturnType);
    }
    return cmp;
  }

  /**
   * Loads the declaring class of this {@link MethodIdentifier}.
   *
   * @param loader the classloader to use in order to find the class
   * @return the class object
   * @throws ReflectionException if the class cannot be found
   */
  @JsonIgnore 
  public Class<?> getClass(ClassLoader loader) {
    try {
      // The class is loaded without being initialized, so its static initializers do not run.
      return Class.forName(className, false, loader);
    } catch (ClassNotFoundException e) {
      throw new ReflectionException(String.format("Class '%s' not found", className), e);
    }
  }

  /**
   * Loads the {@code Executable} object (i.e, a {@code Method} or a {@code Constructor})
   * corresponding to this {@link MethodIdentifier}.
   *
   * @param loader the classloader to use in order to find the {@code Executable}
   * @return the {@code Executable} object
   * @throws ReflectionException if the object cannot be found
   */
  public Executable toExecutable(ClassLoader loader) throws ReflectionException {
    Class<?> clazz = getClass(loader);
    Class<?>[] parameterTypes = ReflectionUtils.getParameterTypesFromDescriptor(descriptor, loader);
    return ReflectionUtils.getExecutable(clazz, methodName, parameterTypes);
  }

  @Override
  public String toString() {
    return String.format("class '%s', method '%s', descriptor '%s'", className, methodName, descriptor);
  }

  public enum Qualification {
    FULLY_QUALIFIED, SIMPLY_QUALIFIED, UNQUALIFIED,
  }

  /**
   * Returns a presentation of this method identifier suitable for displaying to a human,
   * following the Java conventions.
   *
   * @see Qualification
   * @return A given representation in Java of this identifier
   */
  public String toPrettyString(final Qualification qualification) {
    StringBuilder result = new StringBuilder();
    if (Qualification.FULLY_QUALIFIED == qualification) {
      result.append(className);
    } else if (Qualification.SIMPLY_QUALIFIED == qualification) {
      result.append(getSimpleClassName());
    }

    // Constructors never print "<init>". With FULLY_QUALIFIED or SIMPLY_QUALIFIED the class name
    // is already present. With UNQUALIFIED the simple class name stands in for the method name.
    if (isConstructor()) {
      if (Qualification.UNQUALIFIED == qualification) {
        result.append(getSimpleClassName());
      }
    } else {
      // The dot is added only when a class name precedes it, so UNQUALIFIED methods start with the
      // bare name.
      if (result.length() != 0) {
        result.append(".");
      }
      result.append(methodName);
    }
    result.append(getPrettyDescriptor());
    return result.toString();
  }

  /**
   * Returns a string representation of method identifier in the form used by JBMC.
   *
   * @return The identifier's JBMC signature.
   */
  public String toJbmcSignature() {
    // This produces the form that parse() reads back.
    return className + Methods.CLASS_TO_METHOD_SEPARATOR +
      methodName + ":" + descriptor;
  }

  /**
   * The full signature of the method, the same as {@link #toJbmcSignature()}.
   *
   * @return The identifier's JBMC signature.
   */
  @JsonIgnore
  public String getSignature() {
    return toJbmcSignature();
  }

  /**
   * Converts this method identifier to a method identifier
   * used for the Java agent.
   *
   * @return An AgentMethodIdentifier for the same method
   */
  public AgentMethodIdentifier toAgentMethodId() {
    return new AgentMethodIdentifier(className, methodName, descriptor);
  }

  @JsonIgnore 
  public String getPackage() {
    return Utils.extractPackage(className);
  }

  /**
   * Duplicates this method identifier without a containing class.
   *
   * @return A partial method identifier with this method's name and descriptor.
   */
  public PartialMethodIdentifier toPartialMethodIdentifier() {
    return PartialMethodIdentifier.of(this.methodName, this.descriptor);
  }

  @JsonIgnore 
  public ClassName getClassNameAsClassName() {
    // The substring skips the package and the '.' after it. For a package "a.b" in "a.b.Foo" this
    // gives "Foo".
    if (!getPackage().isEmpty()) {
      return new ClassName(getPackage(), className.substring(getPackage().length() + 1));
    } else {
      return new ClassName("", className);
    }
  }
}
