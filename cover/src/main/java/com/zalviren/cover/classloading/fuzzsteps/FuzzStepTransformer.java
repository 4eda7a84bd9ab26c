package com.zalviren.cover.classloading.fuzzsteps;

import com.zalviren.cover.agent.readwrite.RuntimeWrappers;
import com.zalviren.cover.agent.readwrite.TakesCallingClass;
import com.zalviren.cover.classloading.bytecode.BytecodeTransformer.Redirect;
import com.zalviren.cover.classloading.bytecode.BytecodeTransformer.RedirectingMethodVisitor;
import com.zalviren.cover.classloading.transform.ClassTransformer;
import com.zalviren.cover.classloading.transform.MethodRewritingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Sends the code under test's calls of library methods through {@link RuntimeWrappers}, which
 * record the reads and writes they make on their receivers and arguments. A wrapper {@code
 * type$name(T that, args..)} stands for the instance method {@code name(args..)} of {@code T}, and
 * is used for calls on {@code T} and on JDK types that extend or implement it; a wrapper {@code
 * static$$java__util__Arrays$$name(args..)} stands for the static method {@code
 * java.util.Arrays.name(args..)}. A wrapper marked {@link TakesCallingClass} also gets the calling
 * class as its last argument.
 */
public final class FuzzStepTransformer extends ClassTransformer {
  public static final FuzzStepTransformer INSTANCE = new FuzzStepTransformer();

  private static final String STATIC_PREFIX = "static$$";
  private static final String WRAPPERS = Type.getInternalName(RuntimeWrappers.class);

  /** Wrappers by {@code owner.name descriptor} of the method they stand for. */
  private static final Map<String, Redirect> wrappers = new HashMap<>();
  /** The wrapper found for each method called so far, or none. */
  private static final Map<String, Optional<Redirect>> found = new HashMap<>();

  static {
    for (Method method : RuntimeWrappers.class.getDeclaredMethods()) {
      if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
        continue;
      }
      final boolean takesCallingClass = method.isAnnotationPresent(TakesCallingClass.class);
      final String descriptor = Type.getMethodDescriptor(method);
      Type[] arguments = Type.getArgumentTypes(method);
      if (takesCallingClass) {
        arguments = Arrays.copyOf(arguments, arguments.length - 1);
      }
      final String name = method.getName();
      final Redirect redirect = new Redirect(WRAPPERS, name, descriptor, takesCallingClass);
      if (name.startsWith(STATIC_PREFIX)) {
        final int end = name.lastIndexOf("$$");
        final String owner = name.substring(STATIC_PREFIX.length(), end).replace("__", "/");
        wrappers.put(
            owner + "." + name.substring(end + 2)
                + Type.getMethodDescriptor(Type.getReturnType(method), arguments),
            redirect);
      } else if (arguments.length > 0 && arguments[0].getSort() == Type.OBJECT) {
        wrappers.put(
            arguments[0].getInternalName() + "." + name.substring(name.lastIndexOf('$') + 1)
                + Type.getMethodDescriptor(
                    Type.getReturnType(method), Arrays.copyOfRange(arguments, 1, arguments.length)),
            redirect);
      }
    }
  }

  @Override
  public ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader loader) {
    return new MethodRewritingVisitor(classVisitor) {
      @Override
      protected MethodVisitor wrapMethodVisitor(
          int access,
          String owner,
          String name,
          String descriptor,
          String signature,
          String[] exceptions,
          MethodVisitor visitor) {
        return new RedirectingMethodVisitor(visitor, owner) {
          @Override
          protected Redirect find(int opcode, String owner, String name, String descriptor) {
            if (name.equals("<init>")) {
              return null;
            }
            if (opcode == Opcodes.INVOKESTATIC) {
              return wrappers.get(owner + "." + name + descriptor);
            }
            return found
                .computeIfAbsent(
                    owner + "." + name + descriptor,
                    key -> Optional.ofNullable(findInSupertypes(owner, name + descriptor)))
                .orElse(null);
          }
        };
      }
    };
  }

  /**
   * The wrapper for the method as declared by the owner or, for a JDK owner, by the nearest of its
   * supertypes. Other owners are not loaded while a class is being transformed.
   */
  private static Redirect findInSupertypes(String owner, String method) {
    final Redirect own = wrappers.get(owner + "." + method);
    if (own != null) {
      return own;
    }
    final Class<?> type;
    try {
      type = Class.forName(owner.replace('/', '.'), false, null);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
    final Deque<Class<?>> types = new ArrayDeque<>();
    types.add(type);
    while (!types.isEmpty()) {
      final Class<?> next = types.remove();
      final Redirect redirect = wrappers.get(Type.getInternalName(next) + "." + method);
      if (redirect != null) {
        return redirect;
      }
      if (next.getSuperclass() != null) {
        types.add(next.getSuperclass());
      }
      types.addAll(Arrays.asList(next.getInterfaces()));
    }
    return null;
  }
}
