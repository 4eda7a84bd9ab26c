/*
 * Name- and hierarchy-based predicates that recognise program context types, the input and output
 * contexts nested in them, work data classes, and a few accessor shapes on these classes. Most
 * checks test a class or method name suffix first and only then inspect enclosing classes,
 * supertypes or declared methods by reflection. isProgramContextType underlies the other context
 * checks: isInOutContext needs an enclosing class that passes it, and isContextClass combines
 * both. isContextMethod reads only the descriptor and name for its first two rules and loads the
 * method through the class loader only for process and setParameter.
 */
package com.zalviren.cover.contextrules;

import com.zalviren.cover.classloading.InMemoryClassLoader;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public final class ContextClasses {
  /** Predicate that identifies context classes, which should not be mocked. */
  public static boolean isContextClass(Class<?> clazz) {
    // The cheap suffix test comes first, so classes not ending in Ctx never reach the reflective
    // supertype lookup.
    if (!clazz.getName().endsWith("Ctx")) {
      return false;
    }
    if (clazz.getName().equals("com.cloudframe.app.dto.GlobalExecutorCtx")
        || isInOutContext(clazz)
        || isProgramContextType(clazz)) {
      return true;
    }
    return false;
  }

  /**
   * True only for classes named ...InCtx or ...OutCtx whose enclosing class is itself a program
   * context type; classes without an enclosing class give null and are rejected.
   */
  public static boolean isInOutContext(Class<?> clazz) {
    if (!clazz.getName().endsWith("InCtx") && !clazz.getName().endsWith("OutCtx")) {
      return false;
    }
    final Class<?> contextType = ClassUtils.getEnclosingClass(clazz);
    if (contextType == null) {
      return false;
    }
    return isProgramContextType(contextType);
  }

  public static boolean isProgramContextType(Class<?> clazz) {
    if (!clazz.getName().endsWith("Ctx")) {
      return false;
    }
    return implementsProgramContext(clazz);
  }

  /**
   * Matches the ProgramContext type anywhere among the supertypes returned by
   * ReflectionUtils.getParentTypes.
   */
  private static boolean implementsProgramContext(Class<?> clazz) {
    return ReflectionUtils.getParentTypes(clazz)
        .stream()
        .anyMatch(c -> c.getName().equals("com.cloudframe.app.dto.ProgramContext"));
  }

  /**
   * Recognises a work data class: it is named ...dto.Work, declares no methods of its own, and
   * extends ...dto.WorkSerialized, which extends the Field class and declares a getter and a
   * setter for every field declared in the Work class.
   */
  public static boolean isWorkClass(Class<?> clazz) {
    if (!clazz.getName().endsWith(".dto.Work")) {
      return false;
    }

    Class<?> superClass = clazz.getSuperclass();

    if (!ClassUtils.getDeclaredMethods(clazz).isEmpty()) {
      return false;
    }

    if (superClass == null) {
      return false;
    }

    if (!superClass.getName().endsWith(".dto.WorkSerialized")) {
      return false;
    }

    if (!superClass.getSuperclass().getName().equals("com.cloudframe.app.data.Field")) {
      return false;
    }

    // For a field named amount, the superclass must declare getAmount and setAmount; a Work class
    // with no fields yields an empty list, which containsAll accepts.
    List<String> fieldNames =
        ClassUtils.getDeclaredFields(clazz)
            .stream()
            .map(Field::getName)
            .collect(Collectors.toList());
    List<String> expectedMethods = new ArrayList<>();
    for (String fieldName : fieldNames) {
      String capitalizedFieldName = StringUtils.capitalize(fieldName);

      expectedMethods.add("get" + capitalizedFieldName);
      expectedMethods.add("set" + capitalizedFieldName);
    }

    Set<String> methodNames =
        ClassUtils.getDeclaredMethods(superClass).stream()
            .map(Method::getName)
            .collect(Collectors.toCollection(LinkedHashSet::new));

    return methodNames.containsAll(expectedMethods);
  }

  /**
   * Matches a void method named ...String on an in/out context when the class also declares a void
   * method with the same name minus that suffix, for example setDateString paired with setDate.
   */
  public static boolean hasVoidStringSetter(Class<?> clazz, NameAndDescriptor methodInfo) {
    String methodName = methodInfo.name;
    if (!methodName.endsWith("String") || !returnsVoid(methodInfo)) {
      return false;
    }

    if (!isInOutContext(clazz)) {
      return false;
    }

    // Drops the six-character String suffix: setDateString becomes setDate.
    String setterName = methodName.substring(0, methodName.length() - 6);
    return ClassUtils.getDeclaredMethods(clazz).stream()
        .anyMatch(
            m -> {
              if (m.getName().equals(setterName) && m.getReturnType().equals(Void.TYPE)) {
                return true;
              }
              return false;
            });
  }

  /**
   * Matches a non-void getter named get...String on an in/out context whose declaring class also
   * declares any method with the same name minus that suffix, such as getDate for getDateString;
   * unlike hasVoidStringSetter, the partner's return type is not checked.
   */
  public static boolean isStringGetter(Method method) {
    final Class<?> clazz = method.getDeclaringClass();
    final NameAndDescriptor methodInfo = NameAndDescriptor.fromExecutable(method);
    String methodName = methodInfo.name;
    if (!methodName.endsWith("String") || !methodName.startsWith("get")) {
      return false;
    }

    if (returnsVoid(methodInfo)) {
      return false;
    }

    if (!isInOutContext(clazz)) {
      return false;
    }

    String setterName = methodName.substring(0, methodName.length() - 6);
    return ClassUtils.getDeclaredMethods(clazz).stream()
        .anyMatch(
            m -> {
              if (m.getName().equals(setterName)) {
                return true;
              }
              return false;
            });
  }

  public static boolean isFieldClass(Class<?> clazz) {
    return clazz.getName().equals("com.cloudframe.app.data.Field");
  }

  /**
   * Returns true when either of two descriptor shape rules holds; otherwise it falls back to
   * name-specific rules for process, setParameter and call, and returns false for any other name.
   */
  public static boolean isContextMethod(MethodIdentifier method, InMemoryClassLoader loader) {
    boolean hasContextParameter = false;

    Type methodType = Type.getMethodType(method.descriptor);
    if (methodType.getArgumentTypes().length == 1) {
      {
        String argumentName = methodType.getArgumentTypes()[0].getClassName();
        String returnName = methodType.getReturnType().getClassName();
        // Example: a method compute that takes a.ComputeInCtx and returns a.ComputeOutCtx passes,
        // since stripping both suffixes leaves a.Compute on each side.
        if (returnName.endsWith("OutCtx") && argumentName.endsWith("InCtx")) {
          // InCtx argument and OutCtx result named after the method and sharing a base name.
          if (argumentName.endsWith(StringUtils.capitalize(method.methodName) + "InCtx")) {
            hasContextParameter =
                Objects.equals(
                    returnName.replaceAll("OutCtx$", ""), argumentName.replaceAll("InCtx$", ""));
          }
        }
      }
    }

    if (!hasContextParameter) {
      // method returning an OutCtx nested in the class of its single Ctx parameter
      boolean isOutCTxToInCtxNonfieldMethod = false;
      {
        final String prefix = StringUtils.capitalize(method.methodName);
        Type t = Type.getMethodType(method.descriptor);
        String outCTxName = t.getReturnType().getClassName();
        if (outCTxName.endsWith(prefix + "OutCtx")) {
          if (t.getArgumentTypes().length == 1) {
            String inCtxName = t.getArgumentTypes()[0].getClassName();
            if (inCtxName.endsWith("Ctx")) {
              String inCtxType = ClassName.ofString(method.className).getClassName();
              // Impl in the declaring class name is replaced by Ctx, so for FooImpl the parameter
              // type must end in FooCtx; the returned type must also be nested, at any depth,
              // inside exactly that parameter type.
              if (inCtxName.endsWith(inCtxType.replace("Impl", "Ctx"))) {
                if (ClassName.ofString(outCTxName)
                    .getOutermostClassName()
                    .getQualifiedClassName()
                    .equals(inCtxName)) {
                  isOutCTxToInCtxNonfieldMethod = true;
                }
              }
            }
          }
        }
      }

      if (!isOutCTxToInCtxNonfieldMethod) {
        // Each name check overwrites the flag, but a method has only one name, so at most one of
        // these rules decides the result.
        if (method.methodName.equals("process")) {
          hasContextParameter = hasContextParameter(method, loader);
        }
        if (method.methodName.equals("setParameter")) {
          hasContextParameter = hasContextParameter(method, loader);
        }

        // Methods named "call" that return an int and take a ProgramContext as first parameter.
        if (method.methodName.equals("call")) {
          hasContextParameter = returnsInt(method);
          if (hasContextParameter) {
            final Type[] parameterTypes = Type.getArgumentTypes(method.descriptor);
            // A call method without parameters cannot carry a context, so it is rejected instead
            // of indexing an empty array.
            if (parameterTypes.length == 0) {
              hasContextParameter = false;
            } else {
              final String argumentClass = parameterTypes[0].getClassName();
              hasContextParameter = argumentClass.equals("com.cloudframe.app.dto.ProgramContext");
            }
          }
        }

        return hasContextParameter;
      }
    }

    return true;
  }

  /**
   * Requires an int return type, then resolves the method reflectively; a failed resolution yields
   * false rather than an exception, and otherwise any parameter that is a program context type is
   * enough.
   */
  @VisibleForTesting
  private static boolean hasContextParameter(MethodIdentifier method, ClassLoader loader) {
    boolean hasContextParameter = false;
    if (!returnsInt(method)) {
      return false;
    }

    Executable executable;
    try {
      executable = method.toExecutable(loader);
    } catch (ReflectionException exc) {
      return false;
    }

    Class<?>[] parameterTypes = executable.getParameterTypes();
    for (Class<?> parameterType : parameterTypes) {
      if (isProgramContextType(parameterType)) {
        hasContextParameter = true;
        break;
      }
    }

    return hasContextParameter;
  }

  private static boolean returnsInt(MethodIdentifier method) {
    return Type.getReturnType(method.descriptor).equals(Type.INT_TYPE);
  }

  private static boolean returnsVoid(NameAndDescriptor methodInfo) {
    return Type.getReturnType(methodInfo.descriptor).equals(Type.VOID_TYPE);
  }

  /**
   * Accepts every setYear... method on an in/out context except the plain setYear that takes a
   * char array and returns void.
   */
  public static boolean isYearSetter(Class<?> clazz, NameAndDescriptor methodInfo) {
    String methodName = methodInfo.name;
    if (!isInOutContext(clazz)) {
      return false;
    }
    if (methodName.startsWith("setYear")) {
      if (methodName.equals("setYear") && methodInfo.descriptor.endsWith("([C)V")) {
        return false;
      }
      return true;
    }

    return false;
  }

  /**
   * Accepts any method on an in/out context whose name starts with set and ends with Remainder,
   * whatever its descriptor.
   */
  public static boolean isRemainderSetter(Class<?> clazz, NameAndDescriptor methodInfo) {
    String methodName = methodInfo.name;
    if (!isInOutContext(clazz)) {
      return false;
    }
    if (methodName.startsWith("set")) {
      if (methodName.endsWith("Remainder")) {
        return true;
      }
    }

    return false;
  }
}
