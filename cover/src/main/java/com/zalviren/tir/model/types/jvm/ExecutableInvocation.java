package com.zalviren.tir.model.types.jvm;

import com.zalviren.cover.commons.reflect.MemberSignature;
import com.zalviren.tir.model.invocation.target.TypedReference;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.tir.model.ExecutableKind;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.model.TargetMethod;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.BoundMethod;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A method or constructor as the fuzz engine calls it: the executable, the type it is a member of
 * (whose type arguments its signature uses) and its own type arguments. Every executable term is
 * one.
 */
public interface ExecutableInvocation {

  /** The executable as a member of its declaring class, with its type arguments left to defaults. */
  static ExecutableTerm of(final Executable executable) {
    return ClassTypeTerm.of(executable.getDeclaringClass()).buildRaw()
        .forExecutable(executable).withDefaultArgs();
  }

  /** The method the call calls. */
  static ExecutableTerm forCall(final com.zalviren.tir.steps.InvocationStep call) {
    return call.method();
  }

  /** Same as {@link #of(TypeModel, String, List, List)}. */
  static ExecutableTerm ofMethod(final TypeModel owner, final String name, final List<?> parameterTypes,
      final List<?> typeArguments) {
    return of(owner, name, parameterTypes, typeArguments);
  }

  /** The executable term itself. */
  static ExecutableTerm of(final ExecutableTerm executable) {
    return executable;
  }

  /** Same as {@link #of(Executable)}. */
  static ExecutableTerm create(final Executable executable) {
    return of(executable);
  }

  /** The executable as a member of its declaring class with the given type arguments. */
  static ExecutableTerm of(final Executable executable, final TypeModel... typeArguments) {
    return of(executable, Term.of(executable.getDeclaringClass()), typeArguments);
  }

  /** The executable as a member of the receiver type, which declares or inherits it. */
  static ExecutableTerm of(final Executable executable, final TypeModel receiver) {
    return of(executable, receiver, new TypeModel[0]);
  }

  /**
   * The executable as a member of the receiver type, with its own type arguments; none leaves
   * them to their defaults.
   */
  static ExecutableTerm of(final Executable executable, final TypeModel receiver,
      final TypeModel... typeArguments) {
    final ClassTypeTerm owner = ((ClassTypeTerm) receiver).findSupertype(executable.getDeclaringClass())
        .orElseThrow(() -> new IllegalArgumentException(executable + " is no member of " + receiver));
    return typeArguments.length == 0
        ? owner.forExecutable(executable).withDefaultArgs()
        : owner.forExecutable(executable).withArgList(
            Arrays.stream(typeArguments).map(Term.class::cast).collect(Collectors.toList()));
  }

  /** Same as {@link #of(Executable, TypeModel, TypeModel...)}, type arguments as a list. */
  static ExecutableTerm of(final Executable executable, final TypeModel receiver,
      final List<?> typeArguments) {
    return of(executable, receiver, typeArguments.toArray(new TypeModel[0]));
  }

  /** The constructor of the type, with the type arguments of its own type parameters. */
  static ExecutableTerm ofConstructor(final java.lang.reflect.Constructor<?> constructor,
      final TypeModel type, final List<?> typeArguments) {
    return of(constructor, type, typeArguments);
  }

  /** Same as {@link #of(Executable, TypeModel, TypeModel...)}. */
  static ExecutableTerm fromExecutable(final Executable executable, final TypeModel receiver,
      final TypeModel... typeArguments) {
    return of(executable, receiver, typeArguments);
  }

  /** Same as {@link #of(Executable, TypeModel, TypeModel...)}. */
  static ExecutableTerm ofReceiverType(final Executable executable, final TypeModel receiver,
      final TypeModel... typeArguments) {
    return of(executable, receiver, typeArguments);
  }

  /**
   * The method of the owner type with this name ({@code <init>} for a constructor) whose
   * parameters erase to the given classes, declared or inherited.
   */
  static ExecutableTerm of(final TypeModel owner, final String name, final Class<?>[] parameterTypes,
      final List<?> typeArguments) {
    final Class<?> ownerClass = ((Term) owner).getJavaClass();
    final Executable executable;
    try {
      executable = "<init>".equals(name)
          ? ownerClass.getDeclaredConstructor(parameterTypes)
          : findMethod(ownerClass, name, parameterTypes);
    } catch (final NoSuchMethodException e) {
      throw new IllegalArgumentException("No " + name + Arrays.toString(parameterTypes) + " in " + owner, e);
    }
    return of(executable, owner, typeArguments);
  }

  /** Same as {@link #of(TypeModel, String, Class[], List)}, parameters given by their types. */
  static ExecutableTerm of(final TypeModel owner, final String name,
      final List<?> parameterTypes, final List<?> typeArguments) {
    return of(owner, name,
        parameterTypes.stream().map(type -> ((Term) type).getJavaClass()).toArray(Class<?>[]::new),
        typeArguments);
  }

  /** Same as {@link #of(TypeModel, String, List, List)}. */
  static ExecutableTerm fromSignature(final TypeModel owner, final String name,
      final List<?> parameterTypes, final List<?> typeArguments) {
    return of(owner, name, parameterTypes, typeArguments);
  }

  /** The executable, whichever of its names it is known by. */
  static ExecutableTerm of(final MethodInfo method) {
    return (ExecutableTerm) method;
  }

  /** Same as {@link #of(MethodInfo)}. */
  static ExecutableTerm fromMethodInfo(final MethodInfo method) {
    return (ExecutableTerm) method;
  }

  /** Same as {@link #of(MethodInfo)}. */
  static ExecutableTerm of(final TargetMethod method) {
    return (ExecutableTerm) method;
  }

  /** Same as {@link #of(MethodInfo)}. */
  static ExecutableTerm from(final BoundMethod method) {
    return (ExecutableTerm) method;
  }

  /** The public or declared method, searched from the class up through its superclasses. */
  static Method findMethod(final Class<?> owner, final String name, final Class<?>... parameterTypes)
      throws NoSuchMethodException {
    for (Class<?> cls = owner; cls != null; cls = cls.getSuperclass()) {
      try {
        return cls.getDeclaredMethod(name, parameterTypes);
      } catch (final NoSuchMethodException e) {
        // look further up
      }
    }
    return owner.getMethod(name, parameterTypes);
  }

  Executable getExecutable();

  /** Same as {@link #getExecutable()}. */
  Executable executable();

  /** Same as {@link #getExecutable()}. */
  Executable getMember();

  /** Same as {@link #getExecutable()}. */
  Executable javaMember();

  /** The type the executable is a member of. */
  ClassTypeTerm getDeclaringType();

  /** Same as {@link #getDeclaringType()}. */
  ClassTypeTerm declaringType();

  /** Same as {@link #getDeclaringType()}. */
  ClassTypeTerm getDeclaringClass();

  /** Same as {@link #getDeclaringType()}. */
  ClassTypeTerm getReceiverType();

  /** Same as {@link #getDeclaringType()}. */
  ClassTypeTerm getTargetType();

  /** Same as {@link #getDeclaringType()}. */
  ClassTypeTerm getOwner();

  /** Same as {@link #getDeclaringType()}. */
  ClassTypeTerm getOwnerType();

  /** This executable, as the one a call calls. */
  ExecutableTerm getCallee();

  /** Same as {@link #getCallee()}. */
  ExecutableTerm getMethodInfo();

  String getName();

  /** Same as {@link #getName()}. */
  String getMethodName();

  /** The name and descriptor of the method with its class, as the product settings key methods. */
  MethodIdentifier getMethodId();

  /** The method with its class, for messages and the analysis results. */
  MethodReference getReference();

  /** Same as {@link #getReference()}. */
  MethodReference getMethodReference();

  Term getReturnType();

  /** Same as {@link #getReturnType()}. */
  Term returnType();

  /** Same as {@link #getReturnType()}. */
  Term resultType();

  Term[] getParameterTypes();

  /** Same as {@link #getParameterTypes()}. */
  Term[] parameterTypes();

  /** The parameter types, one after the other. */
  Stream<Term> getArgumentTypes();

  List<String> getParameterNames();

  List<Term> getTypeArguments();

  /** Whether the executable declares type parameters of its own. */
  boolean hasTypeParameters();

  ExecutableKind getKind();

  boolean isConstructor();

  boolean isStatic();

  /** Whether the method returns nothing. */
  boolean isVoid();

  /** Whether the method is a setter: an instance method named set..., with one parameter. */
  boolean isSetter();

  /** Whether the constructor is the implicit default constructor of its class. */
  boolean isTrivial();

  Method toMethod();

  /** The name and descriptor of the executable. */
  MemberSignature getSignature();

  /** The name of the class that declares the executable. */
  String getClassName();

  /** The executable as declared. */
  Executable getDeclaration();

  /** The type whose member is called; same as {@link #getDeclaringType()}. */
  ClassTypeTerm getTarget();

  /** The value the executable is called on, by its type: the declaring type. */
  TypedReference getReceiver();

  /** Whether a test in another package can call the executable: it and its class are public. */
  boolean isAccessible();

  /** The executable as a member of the receiver type, with the receiver's type arguments. */
  static ExecutableTerm create(final Executable executable, final TypeModel receiver,
      final TypeModel... typeArguments) {
    return of(executable, receiver, typeArguments);
  }

  /** Same as {@link #create(Executable, TypeModel, TypeModel...)}. */
  static ExecutableTerm forMethod(final Method method, final TypeModel receiver,
      final TypeModel... typeArguments) {
    return of(method, receiver, typeArguments);
  }
}
