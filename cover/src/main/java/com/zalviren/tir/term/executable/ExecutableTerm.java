/*
 * Holds a reflected method or constructor together with the class type it is seen through and one
 * type argument per method type parameter, and derives the instantiated return and parameter types
 * from them. The declaring type is found among the defining type's supertypes, and its class
 * bindings, the bindings of any enclosing types and the method's own type arguments are merged
 * into one substitution. Types are resolved through that substitution, or erased to raw types when
 * some free variable is unbound. The substitution, types, names, descriptor and
 * default-constructor flag are each computed on first use and then cached in mutable fields. It
 * also finds same-named executables on other types, and creates instances only through the nested
 * Builder, which fixes the type argument vector.
 */
package com.zalviren.tir.term.executable;

import com.zalviren.tir.types.ExecutableType;
import com.zalviren.tir.model.invocation.target.TypedReference;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

import com.zalviren.analysis.classfile.names.ParameterNames;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MemberDescriptions;
import com.zalviren.cover.commons.reflect.MemberKind;
import com.zalviren.cover.commons.reflect.MemberSignature;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.tir.model.ExecutableKind;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.model.TargetMethod;
import com.zalviren.tir.model.code.members.ExecutableMember;
import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.types.BoundMethod;
import com.zalviren.tir.terms.model.nodes.MethodTerm;
import com.zalviren.tir.type.ResolvedMethod;
import com.zalviren.tir.type.TypeArgument;
import com.zalviren.tir.type.term.model.MethodInstance;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.jvm.model.MethodSignature;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.model.jvm.MethodModel;
import com.zalviren.tir.types.instantiation.InstantiationContext;
import com.zalviren.tir.types.constraint.Constraint;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.SolverContext;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import com.zalviren.tir.types.term.VariableBinding;

/**
 * A {@link Method} or {@link Constructor} belonging to a class type, instantiated with type
 * arguments.
 */
public final class ExecutableTerm
    implements MethodTerm, MethodInstance, ResolvedMethod, MethodSignature, MethodModel, MethodRef,
    ExecutableInvocation, MethodInfo, TargetMethod, BoundMethod, ExecutableMember {

  /**
   * Together with the defining type and the type arguments, this decides equality and the hash
   * code.
   */
  private final Executable executable;
  private final MemberSignature signature;
  private final int modifiers;

  /**
   * The class type this method belongs to. Could be a subtype of {@link
   * #getDeclaringType()}.
   */
  private final ClassTypeTerm definingType;

  /** The type vector used to instantiated this method */
  private final List<Term> typeArguments;

  /**
   * Each of these caches is null until its getter first runs, and is reused after that.
   */
  private Term returnType;
  private ClassTypeTerm declaringType;
  private Term[] parameterTypes;
  private List<String> parameterNames;
  private String descriptor;
  /**
   * Maps the type variables of the declaring class, its enclosing classes and this executable to
   * the terms they stand for.
   */
  private Solution bindings;
  /**
   * A boxed Boolean, so that null can mean the flag is not computed yet.
   */
  private Boolean isTrivialConstructor;

  private ExecutableTerm(
      final Executable executable,
      final ClassTypeTerm definingType,
      final List<Term> typeArguments) {
    // This size check runs only with assertions enabled. Callers must pass one argument per method
    // type parameter, for example two for a method declared as <K, V>.
    assert typeArguments.size() == executable.getTypeParameters().length : String.format(
        "Trying to instantiate %s which has %d method type parameters with a parameter vector of size %d",
        executable,
        executable.getTypeParameters().length,
        typeArguments.size()
    );

    this.executable = executable;
    this.signature = MemberSignature.of(executable);
    this.modifiers = executable.getModifiers();
    this.definingType = definingType;
    // The unmodifiable view wraps the caller's list without copying it, so later changes to that
    // list still show through here.
    this.typeArguments = Collections.unmodifiableList(typeArguments);
  }

  /**
   * This counts only the executable's own type parameters, so a plain method of a generic class is
   * not generic.
   */
  public final boolean isGeneric() {
    return this.executable.getTypeParameters().length > 0;
  }

  public final boolean isVarArgs() {
    return executable.isVarArgs();
  }

  public final MemberKind getMemberKind() {
    return MemberKind.of(executable);
  }

  public final MemberSignature getSignature() {
    return signature;
  }

  /**
   * Keeps the name and descriptor but takes the defining class as owner, so Object.toString seen
   * through String is owned by java.lang.String.
   */
  public final MemberSignature getSignatureInDefiningClass() {
    return MemberSignature.withOwner(
        executable,
        definingType.getTypeClass().getName()
    );
  }

  public final String getDisplayName() {
    return MemberDescriptions.describe(executable);
  }

  @Override
  public final boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    final ExecutableTerm otherTerm = (ExecutableTerm) other;

    // The same executable seen through different defining types, or with different type arguments,
    // gives unequal terms.
    return this.executable.equals(otherTerm.executable)
        && this.definingType.equals(otherTerm.definingType)
        && this.typeArguments.equals(otherTerm.typeArguments);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.executable, this.definingType, this.typeArguments);
  }

  @Override
  public final String toString() {
    if (this.typeArguments.isEmpty()) {
      return String.format("%s { %s }", this.definingType, this.executable);
    }
    // With type arguments this renders as, for example, "Box<String> { <Integer, Long>public
    // static ... }".
    return String.format(
        "%s { <%s>%s }",
        this.definingType,
        this.typeArguments.stream().map(Object::toString).collect(Collectors.joining(", ")),
        this.executable
    );
  }

  public final Executable getExecutable() {
    return executable;
  }

  public final ClassTypeTerm getDefiningType() {
    return definingType;
  }

  public final ClassTypeTerm getDeclaringType() {
    // Finds the declaring class among the defining type's supertypes, so its type arguments are
    // expressed through the defining type's arguments. For example, ArrayList<String> viewing a
    // method of AbstractList gives AbstractList<String>.
    if (declaringType == null) {
      declaringType = definingType.findSupertype(executable.getDeclaringClass())
              .orElseThrow(() -> new AssertionError(this
                      + " is inconsistent: "
                      + "the defining class is not a subtype of the declaring class"));
    }

    return declaringType;
  }

  public final List<Term> getTypeArguments() {
    return typeArguments;
  }

  @VisibleForTesting
  private Solution resolveBindings() {
    // Class bindings go in first and the method's own parameter-to-argument pairs are merged on
    // top of them, so a single substitution covers both levels.
    if (bindings == null) {
      try {
        Solution solution = ExecutableTerm.bindingsFor(getDeclaringType(), executable.getDeclaringClass());
        solution.merge(Solution.of(executable.getTypeParameters(), this.typeArguments.toArray(new Term[0])));

        this.bindings = solution;
      } catch (final CyclicSubstitutionException exception) {
        // Merge failures signal an inconsistent term rather than bad input, so they become an
        // AssertionError.
        throw new AssertionError(exception);
      }
    }

    return this.bindings;
  }

  /**
   * Pairs the class's type parameters with the type's arguments, then recurses into the enclosing
   * type using the class's declaring class. For example, Outer<A>.Inner<B> yields bindings for
   * both B and A.
   */
  private static Solution bindingsFor(final ClassTypeTerm type, final Class<?> clazz) {
    final Solution solution = Solution.of(
        clazz.getTypeParameters(),
        type.getTypeArguments()
    );

    final ClassTypeTerm enclosing = type.getEnclosingType();
    if (enclosing != null) {
      assert clazz.getDeclaringClass() != null :
          "The enclosing type of a nested class must have a declaring class";

      solution.merge(ExecutableTerm.bindingsFor(enclosing, clazz.getDeclaringClass()));
    }

    return solution;
  }

  private Term resolveType(final Type type) {
    return resolveTerm(Term.of(type));
  }

  private Term resolveTerm(final Term term) {
    final Solution bindings = this.resolveBindings();
    final Set<?> vars = bindings.asMap().keySet();
    // Substitutes only when every free variable of the term has a binding, and otherwise erases
    // it. For example, with E bound to String, List<E> becomes List<String>, but it stays the raw
    // List if E is unbound.
    if (vars.containsAll(term.freeVariables())) {
      return bindings.apply(term);
    } else {
      return TypeTerms.toRawType(term);
    }
  }

  public final Term getReturnType() {
    if (returnType == null) {
      final Type type = executable.getAnnotatedReturnType().getType();

      // For a constructor, reflection reports the declaring class itself as the return type.
      if (executable instanceof Constructor) {
        assert type instanceof Class :
            String.format("return type for constructor is not a class: %s", type);

        // Builds the class term with the defining type's enclosing type, so an inner class
        // constructor returns the instance nested in the right outer instance. The result then
        // goes through the same resolution as other types.
        returnType = this.resolveTerm(
            ConcreteTypeTerm
                .of((Class<?>) type)
                .withEnclosing(this.definingType.getEnclosingType())
                .buildWithVariables(false)
        );
      } else {
        returnType = this.resolveType(type);
      }
    }

    return returnType;
  }

  public final Term[] getParameterTypes() {
    if (parameterTypes == null) {
      // Resolves each declared parameter type through the bindings. The cached array is returned
      // as it is, so callers share it.
      parameterTypes =
          Arrays.stream(executable.getAnnotatedParameterTypes())
              .map(AnnotatedType::getType)
              .map(this::resolveType)
              .toArray(Term[]::new);
    }

    return parameterTypes;
  }

  public final int getParameterCount() {
    return executable.getParameterCount();
  }

  @Nullable
  public final List<String> getParameterNames() {
    if (parameterNames == null) {
      final Class clazz = this.getDeclaringType().getTypeClass();
      // The class file names constructors "<init>", which is why getName is not used here.
      final String methodName =
          this.isConstructor() ? "<init>" : this.executable.getName();
      // Resolve parameter names from the class definition
      parameterNames = ParameterNames.lookup(clazz, methodName, getDescriptor());
    }
    return parameterNames;
  }

  public final int getModifiers() {
    return this.modifiers;
  }

  public final boolean isStatic() {
    return Modifier.isStatic(this.modifiers);
  }

  public final boolean isDefaultConstructor() {
    if (this.isTrivialConstructor == null) {
      // Marks a constructor that looks like the default one Java supplies: no parameters, no
      // declared exceptions, the only constructor of its class, and modifiers described the same
      // way as the class's.
      this.isTrivialConstructor = this.isConstructor()
          && this.executable.getParameterCount() == 0
          && this.executable.getExceptionTypes().length == 0
          && ClassUtils.countDeclaredConstructors(this.executable.getDeclaringClass()) == 1
          && MemberDescriptions.describeModifiers(this.executable.getModifiers()).equals(
          MemberDescriptions.describeModifiers(this.executable.getDeclaringClass().getModifiers())
      );
    }

    return this.isTrivialConstructor;
  }

  public final boolean isConstructor() {
    return this.executable instanceof Constructor;
  }

  public final boolean isInstanceMethod() {
    return (this.executable instanceof Method) && !isStatic();
  }

  public final String getDescriptor() {
    if (descriptor == null) {
      // The JVM descriptor; for example, void m(String, int) gives "(Ljava/lang/String;I)V", and a
      // constructor's descriptor always ends in V.
      descriptor =
          isConstructor()
              ? com.zalviren.shaded.org.objectweb.asm.Type.getConstructorDescriptor((Constructor<?>) executable)
              : com.zalviren.shaded.org.objectweb.asm.Type.getMethodDescriptor((Method) executable);
    }

    return descriptor;
  }

  /** The name of the method; a constructor is named after its class, as in Java source. */
  public final String getName() {
    // For example, a constructor of java.util.ArrayList is named "ArrayList", whereas
    // Constructor.getName would give the binary class name.
    return executable instanceof Constructor
        ? executable.getDeclaringClass().getSimpleName() : executable.getName();
  }

  public final ExecutableTerm prepare() {
    // Prepares the defining type and every type argument, then returns this for chaining.
    this.definingType.prepare();
    for (Term typeTerm : this.typeArguments) {
      typeTerm.prepare();
    }

    return this;
  }

  public final boolean isTypeVariableParameter(final int index) {
    final java.lang.reflect.AnnotatedType[] annotatedParameterTypes
        = this.executable.getAnnotatedParameterTypes();

    // Reads the declared, unresolved parameter type, so T in m(T t) counts but List<T> does not.
    // An index outside the parameters throws ArrayIndexOutOfBoundsException.
    final java.lang.reflect.Type type = annotatedParameterTypes[index].getType();
    return type instanceof java.lang.reflect.TypeVariable;
  }

  public final boolean hasVarArgs() {
    return this.executable.isVarArgs();
  }

  public final Iterable<VariableBinding> getTypeBindings() {
    final List<VariableBinding> result = new ArrayList<VariableBinding>();

    final Solution bindings = this.resolveBindings();
    // One binding is added for each entry of the resolved substitution.
    bindings.asMap().forEach((k, v) -> result.add(VariableBinding.of(k).bindTo(v)));

    final java.lang.reflect.TypeVariable<?>[] typeParameters = this.getExecutable().getTypeParameters();
    
    // One bound entry is added per declared bound of each method type parameter, and these bounds
    // stay unresolved. For example, <T extends Number & Comparable<T>> adds two entries for T.
    // Reflection reports Object as the bound when none is declared.
    for (final java.lang.reflect.TypeVariable<?> parameter : typeParameters) {
      for (final java.lang.reflect.Type bound : parameter.getBounds()) {
        result.add(VariableBinding.of(parameter).withBound(Term.of(bound)));
      }
    }

    return result;
  }

  /** The bounds that the type arguments must meet: each is a subtype of its parameter's bounds. */
  public final List<Constraint> getConstraints() {
    final List<Constraint> constraints = new ArrayList<>();
    final java.lang.reflect.TypeVariable<?>[] parameters = this.executable.getTypeParameters();
    for (int index = 0; index < parameters.length; index++) {
      // Pairs each type argument with its parameter's bounds, resolved through the bindings. For
      // example, <T extends Number> with argument Integer gives one constraint, Integer <: Number.
      for (final Type bound : parameters[index].getBounds()) {
        constraints.add(new SubtypeConstraint(this.typeArguments.get(index), resolveType(bound)));
      }
    }
    return constraints;
  }

  public final Set<ExecutableTerm> getOverloads() {
    // Returns every member of the defining type with the same name, excluding this term by
    // equality. Constructors are matched by reflective name too.
    return TypeTerms.getAllMembers(this.definingType).stream()
        .filter(candidate -> candidate.executable.getName().equals(this.executable.getName()))
        .filter(Predicate.isEqual(this).negate())
        .collect(StreamCollectors.toSet());
  }

  /**
   * Finds executables on the receiver, which defaults to the declaring type when null, that this
   * one could correspond to. Candidates must have the same name, must not be private on either
   * side, must have the same parameter count, and must have type-parameter bounds this term's type
   * arguments can meet. They are then optionally filtered to those whose resolved parameters
   * differ.
   */
  public final Stream<ExecutableTerm> findMatches(
      final ClassTypeTerm targetType, final boolean excludeSameParameters) {
    final ClassTypeTerm receiver =
        Optional.ofNullable(targetType).orElse(this.getDeclaringType());

    final Stream<Executable> matches;
    if (this.executable instanceof Method) {
      TypeTerms.isSubtype(receiver, this.getDeclaringType());

      // Only the method branch drops bridge methods; the isNotBridge cast holds here because
      // allMethods yields methods.
      matches =
          ClassUtils.allMethods(receiver.getTypeClass())
              .stream()
              .map(Executable.class::cast)
              .filter(ExecutableTerm::isNotBridge);
    } else if (this.executable instanceof Constructor) {
      assert receiver.equals(this.getDeclaringType())
          : "A constructor can only be accessed against the exact type that declares it";

      // Constructors are only taken from the receiver's own class, because constructors are not
      // inherited.
      matches = ClassUtils.getDeclaredConstructors(receiver.getTypeClass()).stream()
          .map(element -> (Executable) element);
    } else {
      matches = Stream.empty();
    }

    return matches
        .filter(m -> m.getName().equals(this.executable.getName()))
        .filter(
            m ->
                !(Modifier.isPrivate(this.executable.getModifiers())
                    || Modifier.isPrivate(m.getModifiers())))
        .filter(m -> this.executable.getParameterCount() == m.getParameterCount())
        .filter(this::typeParamsMatch)
        .map(this::toExecutableTerm)
        .filter(Objects::nonNull)
        .filter(
            candidate -> {
              // The earlier count filter guarantees both arrays have the same length. For example,
              // m(String) against m(Object) is kept, but an m(String) with equal resolved types is
              // dropped.
              if (excludeSameParameters) {
                final Term[] parameters = this.getParameterTypes();
                final Term[] otherParameters = candidate.getParameterTypes();

                boolean allEqual = true;
                for (int index = 0; index < otherParameters.length; index++) {
                  if (!parameters[index].equals(otherParameters[index])) {
                    allEqual = false;
                    break;
                  }
                }

                return !allEqual;
              } else {
                return true;
              }
            });
  }

  private static boolean isNotBridge(final Executable executable) {
    return !((Method) executable).isBridge();
  }

  /**
   * Locates the candidate through the defining type, not the receiver, and gives it this term's
   * type arguments, or raw defaults if there are none.
   */
  private ExecutableTerm toExecutableTerm(final Executable executable) {
    final ExecutableTerm declaringTerm = this.getDefiningType().findSupertype(executable.getDeclaringClass())
        .map(csTerm -> csTerm.forExecutable(executable)
            .withArgsOrDefaults(this.typeArguments.toArray(new Term[0])))
        .orElse(null);

    return declaringTerm;
  }

  @VisibleForTesting
  final boolean typeParamsMatch(final Executable other) {
    if (this.executable.getTypeParameters().length != other.getTypeParameters().length) {
      return false;
    }

    final java.lang.reflect.TypeVariable<?>[] others = other.getTypeParameters();
    assert others.length == this.typeArguments.size()
        : "Variable and argument vectors must match";

    for (int ind = 0; ind < others.length; ind++) {
      for (java.lang.reflect.Type bound : others[ind].getBounds()) {
        // A new solver per bound means each bound is checked on its own, not jointly with the
        // others. The solver uses the class loader of this executable's declaring class.
        final ConstraintSolver solver =
            new ConstraintSolver(
                SolverContext.forClassLoader(this.executable.getDeclaringClass().getClassLoader()));
        solver.add(new SubtypeConstraint(this.typeArguments.get(ind), Term.of(bound)));
        final Optional<Solution> maybeSolution = solver.solve();
        if (!maybeSolution.isPresent()) {
          return false;
        }
      }
    }

    return true;
  }

  public static ExecutableTerm fromSignature(
      final InstantiationContext context, final MemberSignature signature) {

    final ClassLoader loader = context.getClassLoader();
    // Loads the owner class through the context, finds the executable with the context's loader,
    // and binds each method type parameter to a raw term.
    return ClassTypeTerm.of(context.loadClass(signature.getClassNameAsClassName()))
        .build()
        .forExecutable(signature.toExecutable(loader))
        .withDefaultArgs();
  }

  // The views below give this term the names that steps, loaders and the source writer use.

  @Override
  public Executable executable() {
    return executable;
  }

  @Override
  public Executable method() {
    return executable;
  }

  @Override
  public Executable getMethod() {
    return executable;
  }

  @Override
  public Executable reflected() {
    return executable;
  }

  @Override
  public Executable javaMethod() {
    return executable;
  }

  @Override
  public Executable resolvedExecutable() {
    return executable;
  }

  @Override
  public String name() {
    return getName();
  }

  @Override
  public String getMethodName() {
    return getName();
  }

  @Override
  public List<TypeModel> typeArguments() {
    // Returns a fresh copy on each call, so changing it leaves the term unchanged.
    return new ArrayList<>(typeArguments);
  }

  @Override
  public List<TypeArgument> typeArgumentList() {
    return new ArrayList<>(typeArguments);
  }

  @Override
  public ExecutableTerm instance() {
    return this;
  }

  public ExecutableTerm methodInstance() {
    return this;
  }

  /** The executable as a constructor; fails for a method. */
  public Constructor<?> toConstructor() {
    return (Constructor<?>) executable;
  }

  /** The executable as a method; fails for a constructor. */
  public Method toMethod() {
    return (Method) executable;
  }

  @Override
  public ExecutableTerm signature() {
    return this;
  }

  @Override
  public ClassTypeTerm declaringType() {
    return getDeclaringType();
  }

  @Override
  public ClassTypeTerm owner() {
    return definingType;
  }

  @Override
  public ClassTypeTerm getOwner() {
    return definingType;
  }

  @Override
  public ClassTypeTerm ownerType() {
    return definingType;
  }

  @Override
  public ClassTypeTerm getOwnerType() {
    return definingType;
  }

  /**
   * This names the defining class, while getClassName names the declaring class; they differ for
   * inherited members.
   */
  @Override
  public String getOwnerName() {
    return definingType.getTypeClass().getName();
  }

  @Override
  public String getClassName() {
    return executable.getDeclaringClass().getName();
  }

  @Override
  public String descriptor() {
    return getDescriptor();
  }

  @Override
  public Term returnType() {
    return getReturnType();
  }

  @Override
  public Term[] parameters() {
    return getParameterTypes();
  }

  @Override
  public Term[] formalParameters() {
    return getParameterTypes();
  }

  @Override
  public Term[] parameterTypes() {
    return getParameterTypes();
  }

  @Override
  public TypeRef[] parameterRefs() {
    return getParameterTypes();
  }

  @Override
  public boolean isOptionalArgument(final int index) {
    // Only the last parameter of a varargs executable counts as optional.
    return executable.isVarArgs() && index == executable.getParameterCount() - 1;
  }

  @Override
  public boolean isConcrete() {
    return !Modifier.isAbstract(modifiers);
  }

  /** This method as a member of the given type, which must be a subtype of the declaring type. */
  @Override
  public ExecutableTerm resolve(final TypeInfo owner) {
    // Re-roots this executable at the given owner and keeps the same type arguments. An owner that
    // is not a ClassTypeTerm fails the cast, and one without the declaring class among its
    // supertypes throws IllegalArgumentException.
    return ((ClassTypeTerm) owner).findSupertype(executable.getDeclaringClass())
        .orElseThrow(() -> new IllegalArgumentException(this + " is no member of " + owner))
        .forExecutable(executable)
        .withArgList(typeArguments);
  }

  /** The constructors, or the methods of the same name, of the type (the defining type if null). */
  @Override
  public Stream<ExecutableTerm> overloadsFor(final TypeRef type, final boolean checkArguments) {
    final ClassTypeTerm receiver = type == null ? definingType : (ClassTypeTerm) type;
    // Unlike getOverloads, the result can include this executable itself. Constructors get raw
    // default arguments.
    final Stream<ExecutableTerm> candidates = isConstructor()
        ? Arrays.stream(receiver.getTypeClass().getDeclaredConstructors())
            .map(constructor -> receiver.forExecutable(constructor).withDefaultArgs())
        : TypeTerms.getAllMembers(receiver).stream()
            .filter(candidate -> candidate.getName().equals(getName()));
    return candidates
        .filter(candidate -> !Modifier.isPrivate(candidate.getModifiers()))
        .filter(candidate -> !checkArguments
            || candidate.getParameterCount() == getParameterCount() || candidate.isVarArgs());
  }

  // The names the fuzz engine gives these operations.

  @Override
  public Executable getMember() {
    return executable;
  }

  @Override
  public Executable javaMember() {
    return executable;
  }

  @Override
  public ClassTypeTerm getDeclaringClass() {
    return getDeclaringType();
  }

  @Override
  public ClassTypeTerm getReceiverType() {
    return getDeclaringType();
  }

  @Override
  public ClassTypeTerm getTargetType() {
    return getDeclaringType();
  }

  @Override
  public ExecutableTerm getCallee() {
    return this;
  }

  @Override
  public ExecutableTerm getMethodInfo() {
    return this;
  }

  @Override
  public MethodIdentifier getMethodId() {
    return MethodIdentifier.of(executable);
  }

  @Override
  public MethodIdentifier methodHandle() {
    return getMethodId();
  }

  @Override
  public MethodIdentifier getId() {
    return getMethodId();
  }

  @Override
  public MethodReference getReference() {
    // Owned by the declaring class, unlike getSignatureInDefiningClass.
    return MethodReference.of(executable.getDeclaringClass().getName(), signature.name,
        signature.descriptor);
  }

  @Override
  public MethodReference getMethodReference() {
    return getReference();
  }

  @Override
  public Term resultType() {
    return getReturnType();
  }

  @Override
  public Stream<Term> getArgumentTypes() {
    return Arrays.stream(getParameterTypes());
  }

  @Override
  public boolean hasTypeParameters() {
    return isGeneric();
  }

  @Override
  public ExecutableKind getKind() {
    return ExecutableKind.of(this);
  }

  @Override
  public boolean isVoid() {
    // A constructor is never void, and the check stops before resolving its return type.
    return !isConstructor() && getReturnType().isVoid();
  }

  @Override
  public boolean isSetter() {
    // This is a naming heuristic, so settle(int) counts as well as setName(String).
    return isInstanceMethod() && getName().startsWith("set") && getParameterCount() == 1;
  }

  @Override
  public boolean isTrivial() {
    return isDefaultConstructor();
  }

  /**
   * A factory step that builds a {@link ExecutableTerm} item from a {@link Method} or {@link
   * Constructor} declared by a {@link ClassTypeTerm}.
   */
  public static final class Builder {

    private final Executable executable;
    private final ClassTypeTerm definingType;

    /**
     * @param definingType the type to which the method belongs.
     */
    Builder(final ClassTypeTerm definingType, final Executable executable) {
      this.definingType = definingType;
      this.executable = executable;
    }

    public final ExecutableTerm raw() {
      // An empty vector meets the constructor's size rule only when the executable is not generic.
      return new ExecutableTerm(this.executable, this.definingType, Collections.emptyList());
    }

    public final ExecutableTerm withDefaultArgs() {
      // Uses one raw term per method type parameter, for example [raw, raw] for <K, V>, so types
      // mentioning K or V resolve through those raw bindings.
      return new ExecutableTerm(
          this.executable,
          this.definingType,
          IntStream
              .range(
                  0,
                  this.executable.getTypeParameters().length
              )
              .mapToObj(index -> RawTypeTerm.INSTANCE)
              .collect(Collectors.<Term>toList())
      );
    }

    /**
     * @param arguments the type arguments that instantiate the overall method.
     * @return {@link #withDefaultArgs()} if argument is empty, {@link #withArgs(Term...)} otherwise.
     */
    @Deprecated
    public final ExecutableTerm withArgsOrDefaults(final Term... arguments) {
      return arguments.length == 0 ? withDefaultArgs() : withArgs(arguments);
    }

    public final ExecutableTerm withArgs(final Term... arguments) {
      return withArgList(Arrays.asList(arguments));
    }

    /** Same as {@link #withArgList(List)}, for type arguments known by any name. */
    public final ExecutableTerm withTypeArguments(final List<? extends TypeModel> arguments) {
      // Casts each element; an element that is not a Term throws ClassCastException.
      return withArgList(arguments.stream().map(Term.class::cast).collect(Collectors.toList()));
    }

    public final ExecutableTerm withArgList(final List<Term> arguments) {
      return new ExecutableTerm(this.executable, this.definingType, arguments);
    }
  }

  @Override
  public Executable getDeclaration() {
    return executable;
  }

  @Override
  public ClassTypeTerm getTarget() {
    return getDeclaringType();
  }

  @Override
  public TypedReference getReceiver() {
    // A lambda that looks up the declaring type only when it is asked for.
    return this::getDeclaringType;
  }

  @Override
  public boolean isAccessible() {
    // Both the executable and its declaring class must be public, so a public method of a
    // package-private class is not accessible.
    return Modifier.isPublic(executable.getModifiers())
        && Modifier.isPublic(executable.getDeclaringClass().getModifiers());
  }

  /** The type of the executable, as members are ordered by it. */
  public ExecutableType getExecutableType() {
    return new ExecutableType(this);
  }

  /** Same as {@link #getDeclaringType()}. */
  public ClassTypeTerm getDeclaredType() {
    return getDeclaringType();
  }

  /** Same as {@link #getReturnType()}. */
  public Term declaredReturnType() {
    return getReturnType();
  }

  /** The type that declares the executable, as type information. */
  public TypeInfo getTypeInfo() {
    return getDeclaringType();
  }
}
