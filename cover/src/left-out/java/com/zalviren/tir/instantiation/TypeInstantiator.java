/*
 * Builds type terms for Java classes and executables by choosing concrete arguments for their type
 * parameters. instantiate first asks a ConstraintSolver to solve a fresh variable set equal to the
 * class's own term with its type variables. If there is no solution, it resolves each parameter
 * separately through a TypeMapContext. Executables are resolved against the substitution of their
 * declaring type, optionally narrowed by argument types that are solved as subtype constraints;
 * resolveForValues derives those argument types from lists of runtime values. The package name,
 * class loader and user-code information given to the constructor are shared by every method.
 */
package com.zalviren.tir.instantiation;

import com.zalviren.usercode.SubclassCandidate;
import com.zalviren.usercode.UserCodeInformation;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ClassUtil;
import com.zalviren.cover.commons.reflect.ExecutableReference;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionLookup;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.defender.DefenderException;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.FreshTypeVariable;
import com.zalviren.tir.types.constraint.SolverContext;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import com.zalviren.tir.types.constraint.TypeConstraint;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ConcreteTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Solution;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** Utility for bootstrapping type information */
public class TypeInstantiator {
  /**
   * Used only for trace-level messages when instantiation falls back to a raw or unparameterised
   * result.
   */
  private static final Logger LOGGER =
      LoggerFactory.getLogger(TypeInstantiator.class);

  /**
   * Scopes the subclass search in instantiateGenericSubclass through findSubclasses.
   */
  private final String packageName;
  /**
   * Loads every class this instantiator names by string, and is handed to each SolverContext the
   * solvers use.
   */
  private final ClassLoader classLoader;
  /**
   * May be null, as resolveMethod passes null; the name lookups in loadClasses and the subclass
   * search in instantiateGenericSubclass read it.
   */
  @Nullable private final UserCodeInformation userCodeInfo;

  /**
   * Besides storing its arguments, the constructor passes the same three values to
   * TypeRegistry.register, so every construction performs that registration, including the one
   * made on each resolveMethod call.
   */
  public TypeInstantiator(
      String packageName, ClassLoader classLoader, @Nullable UserCodeInformation userCodeInfo) {
    this.packageName = packageName;
    this.classLoader = classLoader;
    this.userCodeInfo = userCodeInfo;
    TypeRegistry.register(packageName, classLoader, userCodeInfo);
  }

  /** Instantiates type parameters of the given type */
  public final ClassTypeTerm instantiate(Class<?> type) {
    // These checks run only with assertions enabled; instantiateOrRaw catches the resulting
    // AssertionError and returns a raw term instead.
    assert !type.isPrimitive() : "Can't select type arguments for primitives";
    assert !type.isArray() : "Can't select type arguments for arrays";

    // Stays null for top-level classes and static nested classes, so only inner and anonymous
    // classes get an enclosing term.
    ClassTypeTerm enclosingType = null;
    final Class<?> enclosingClass = ClassUtil.enclosingClass(type);
    // A non-static inner or anonymous class is instantiated inside its outer type, so the
    // enclosing class is instantiated recursively first; for Outer<T>.Inner, Outer's instantiated
    // term becomes the enclosing type of the result.
    if (enclosingClass != null
        && (!Modifier.isStatic(type.getModifiers()) || type.isAnonymousClass())) {
      enclosingType = this.instantiate(enclosingClass);
    }

    final TypeVariable<?>[] typeParameters = type.getTypeParameters();
    // A non-generic class needs no solving, so its term is built directly. checkClosed receives a
    // message with a %s slot for the offending term, in case the enclosing part leaves a variable
    // open.
    if (typeParameters.length == 0) {
      // Nothing to do, without type parameters
      return ClassTypeTerm.of(type)
          .withEnclosing(enclosingType)
          .build()
          .checkClosed(
              "Trying to instantiate "
                  + type
                  + " which has no type parameters, enclosed in "
                  + enclosingType
                  + " but the resulting type is not closed: %s");
    }

    // When the solver asks for a class by name, it gets the classes that user-code information
    // finds for that name in the context of type, turned back into names and expanded through the
    // class-loader context.
    final ConstraintSolver solver =
        new ConstraintSolver(
            name ->
                loadClasses(name, ClassNames.contextName(type))
                    .map(Class::getName)
                    .flatMap(SolverContext.forClassLoader(classLoader)));
    // A fresh variable stands for the answer. Constraining it to equal the class's term, built
    // with its own type variables, lets the solver choose concrete arguments for those variables.
    final FreshTypeVariable<GenericDeclaration> solutionVariable =
        new FreshTypeVariable<>();
    solver.add(
        new TypeConstraint(
            new VariableTypeTerm(solutionVariable),
            ConcreteTypeTerm.of(type).buildWithVariables(true)));
    final Optional<Solution> optSolution;
    // Wrapping solver failures keeps the class, enclosing term and solution variable in the error,
    // and instantiateOrRaw catches exactly this exception type.
    try {
      optSolution = solver.solve();
    } catch (RuntimeException e) {
      // Capture context and location for solver errors
      throw new TypeInstantiationException(type, enclosingType, solutionVariable, e);
    }
    // The solution maps the fresh variable to the chosen ClassTypeTerm, which is then normalised
    // and must be closed.
    if (optSolution.isPresent()) {
      // Solver found a solution to give type argument to the term; normalise it
      final ClassTypeTerm resolvedType =
          (ClassTypeTerm) optSolution.get().asMap().get(solutionVariable);
      return TypeTerms.normalise(resolvedType)
          .checkClosed(
              "Trying to instantiate "
                  + type
                  + "; type unification yields "
                  + optSolution.get()
                  + " for solution variable "
                  + solutionVariable
                  + ", and the resulting type is not closed: %s");
    } else {
      // Try out the type-map
      final Term[] typeArguments =
          resolveTypeParameters(new TypeMapContext(), type);
      return ClassTypeTerm.of(type)
          .withEnclosing(enclosingType)
          .buildWithArguments(typeArguments)
          .checkClosed(
              "Trying to instantiate "
                  + type
                  + "; type unification fails, so we're falling back on type maps;"
                  + " the resulting type is not closed: %s");
    }
  }

  /** Instantiates type parameters of the given type, falling back to the raw type term when
   * instantiating the type parameters fails. */
  public ClassTypeTerm instantiateOrRaw(Class<?> type) {
    try {
      return instantiate(type);
    } catch (AssertionError | TypeInstantiationException e) {
      LOGGER.trace("Failed to instantiate type parameters of {}, falling back to raw type",
          type.getName(), e);
      return ClassTypeTerm.of(type).buildRaw(); // raw type term
    }
  }

  /** Loads all classes with the given name */
  private Stream<Class<?>> loadClasses(String name, String context) {
    // Each name found is loaded; a name that fails to load is skipped after its stack trace is
    // printed, so the stream can be shorter than the name set or empty.
    final Set<String> classNames = this.userCodeInfo.findClassNames(name, context);
    final List<Class<?>> classes = new ArrayList<>();
    for (final String className : classNames) {
      try {
        classes.add(this.classLoader.loadClass(className));
      } catch (final ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    return classes.stream();
  }

  /** Resolves the given executable in the context of its declaring type */
  public final ExecutableTerm resolveExecutable(
      Term declaringType, Executable exec, Term... typeArguments) {
    // The declaring type must be a ClassTypeTerm whose class is exec's declaring class or a
    // subtype of it. Without assertions, a different term kind fails at the cast below with a
    // ClassCastException.
    assert declaringType instanceof ClassTypeTerm : "Declaring type should be a ClassTypeTerm";
    assert exec
            .getDeclaringClass()
            .isAssignableFrom(((ClassTypeTerm) declaringType).getTypeClass())
        : "Declaring type should match the executable's declaring class";
    final ClassTypeTerm declared = (ClassTypeTerm) declaringType;

    // Casting null yields null, so a null declaring type passes the cast and is rejected here with
    // this message.
    Objects.requireNonNull(declared, "need a class type to resolve executable");
    Objects.requireNonNull(exec, "need an executable to resolve");
    // An empty typeArguments array means no argument types were supplied. Otherwise there must be
    // one entry per parameter: a two-parameter method takes either zero or two terms.
    assert typeArguments.length <= 0 || exec.getParameterCount() == typeArguments.length
        : "Parameter count must equal number of argument types. Expecting "
            + exec.getParameterCount()
            + " but found "
            + typeArguments.length
            + ": "
            + exec;

    final TypeVariable<?>[] typeParameters = exec.getTypeParameters();

    // This branch ignores typeArguments. It gathers, in declaration order and without duplicates,
    // the parameters whose type is a bare type variable already in the declared substitution; for
    // Box<E>.put(E e, int n) that is just E. These are passed to bindTypeVariables before the raw
    // executable term is prepared.
    if (typeParameters.length == 0) {
      // The executable has no type parameters: bind the declared type's variables that are
      // used directly as parameter types
      return TypeTerms.bindTypeVariables(
              declared,
              new LinkedHashSet<>(
                  Arrays.stream(exec.getParameters())
                      .map(Parameter::getAnnotatedType)
                      .map(AnnotatedType::getType)
                      .filter(TypeVariable.class::isInstance)
                      .map(TypeVariable.class::cast)
                      .filter(declared.getSubstitution().asMap().keySet()::contains)
                      .distinct()
                      .collect(Collectors.toList())))
          .forExecutable(exec)
          .raw()
          .prepare();
    }

    // The declared term is viewed as the supertype that declares exec, so variables named in
    // exec's signature can be looked up. If that view is missing or is not a class term, an empty
    // Solution leaves them unresolved, and checkClosed reports them later.
    final Solution solution =
        TypeTerms.findSupertype(declared, exec.getDeclaringClass())
            .filter(ClassTypeTerm.class::isInstance)
            .map(ClassTypeTerm.class::cast)
            .map(ClassTypeTerm::getSubstitution)
            .orElse(new Solution());

    // Resolve the type parameters of the executable against the declaring type's solution
    final Term[] parameters =
        this.resolveTypeParameters(
            new TypeParameterContext() {
              // Each method type parameter that argument types do not fix is resolved by applying
              // the declaring type's substitution to the variable's term.
              @Override
              public Term resolve(TypeVariable<?> typeVariable) {
                return solution.apply(Term.of(typeVariable));
              }
            },
            exec,
            typeArguments);
    // The per-parameter terms become the executable's type arguments, in the order of
    // exec.getTypeParameters().
    return declared.forExecutable(exec).withArgs(parameters).prepare();
  }

  /**
   * Resolves the reference through the given loader. If the executable's declaring class is not a
   * supertype of the declaring type's class, it uses the term from resolveSupertype instead. A new
   * instantiator with a fixed package name and no user-code information then does the resolution.
   */
  public static ExecutableTerm resolveMethod(
      ClassLoader classLoader,
      Term declaringType,
      ExecutableReference methodReference,
      Term... typeArguments) {
    final Executable executable = methodReference.resolve(classLoader);
    assert declaringType instanceof ClassTypeTerm
        : "Declaring type of a method should be a class type";
    final Term declaringTerm =
        executable.getDeclaringClass().isAssignableFrom(((ClassTypeTerm) declaringType).getTypeClass())
            ? declaringType
            : TypeTerms.resolveSupertype(executable.getDeclaringClass(), declaringType);
    return new TypeInstantiator("com.zalviren.not.a.real.package", classLoader, null)
        .resolveExecutable(declaringTerm, executable, typeArguments);
  }

  /**
   * Leaves the term unchanged unless its return type is assignable to Map and its first type
   * argument equals OBJECT. For example, type arguments [Object, Integer] on a Map-returning
   * executable are rebuilt as [String, Integer]; an empty argument list is returned as is.
   */
  public static ExecutableTerm normalizeMapKey(ExecutableTerm executableTerm) {
    if (!executableTerm.getReturnType().matches((Predicate<Class<?>>) Map.class::isAssignableFrom)) {
      return executableTerm;
    }

    final List<Term> typeArguments = new ArrayList<>(executableTerm.getTypeArguments());
    if (typeArguments.size() <= 0
        || !Objects.equals(typeArguments.get(0), TypeTerms.OBJECT)) {
      return executableTerm;
    }

    // Replace an Object key type argument with String
    typeArguments.set(0, TypeTerms.STRING);
    return executableTerm
        .getDeclaringType()
        .forExecutable(executableTerm.getExecutable())
        .withArgList(typeArguments)
        .prepare();
  }

  /**
   * The descriptor string is turned into parameter classes through this loader. The name "<init>"
   * selects a constructor on the declaring class, and any other name selects a method with that
   * name and those parameter classes.
   */
  public final ExecutableTerm resolveDescriptor(
      Term declaringType, MethodDescriptor descriptor, Term... typeArguments) {
    assert declaringType instanceof ClassTypeTerm
        : "Expected declaring type of executable to be a class, got " + declaringType;

    // Resolve descriptor
    final Class<?>[] paramTypes =
        ReflectionLookup.parameterTypes(descriptor.getDescriptor(), this.classLoader);

    final Executable executable;
    // java constructor
    if (descriptor.getName().equals("<init>")) {

      executable =
          ReflectionLookup.findConstructor(((ClassTypeTerm) declaringType).getTypeClass(), paramTypes);

      // java method
    } else {
      executable = ReflectionLookup.findMethod(
              ((ClassTypeTerm) declaringType).getTypeClass(), descriptor.getName(), paramTypes);
    }

    return this.resolveExecutable(declaringType, executable, typeArguments);
  }

  /**
   * Returns one term per type parameter of the declaration. An entry solved from argument types
   * takes precedence at its index; a null entry, or no solution at all, falls back to the context.
   * For <K,V> with solved [String, null], K becomes String and V comes from the context.
   */
  private Term[] resolveTypeParameters(
      TypeParameterContext context, GenericDeclaration declaration, Term... typeArguments) {
    final TypeVariable<?>[] typeParameters = declaration.getTypeParameters();
    final Term[] types = new Term[typeParameters.length];
    assert typeParameters.length > 0 : "Generic declarations need at least one type parameter";
    Objects.requireNonNull(context, "Need a context to resolve type parameters");

    Optional<Term[]> solvedTypeArguments = Optional.empty();
    // Only executables accept argument types; instantiate passes none, so classes always take the
    // context path.
    boolean hasTypeArguments = typeArguments.length > 0;
    if (hasTypeArguments) {
      assert declaration instanceof Executable
          : "Expected to instantiate an Executable, since argument types were given";
      // An empty result here means the constraints had no solution, and every parameter then uses
      // the context.
      solvedTypeArguments = solveTypeArguments((Executable) declaration, typeArguments);
    }

    // Every resolved entry must be closed, whether it came from arguments or from the context; the
    // two messages differ only by "provided" versus "inferred".
    for (int i = 0; i < types.length; i++) {
      if (solvedTypeArguments.isPresent() && solvedTypeArguments.get()[i] != null) {
        types[i] =
            solvedTypeArguments
                .get()[i]
                .checkClosed(
                    "Trying to instantiate generic declaration "
                        + declaration
                        + " with arguments "
                        + Arrays.toString(typeArguments)
                        + " in context "
                        + context
                        + " for argument "
                        + i
                        + " yields non-closed provided type %s");
      } else {
        types[i] =
            context
                .resolve(typeParameters[i])
                .checkClosed(
                    "Trying to instantiate generic declaration "
                        + declaration
                        + " with arguments "
                        + Arrays.toString(typeArguments)
                        + " in context "
                        + context
                        + " for argument "
                        + i
                        + " yields non-closed inferred type %s");
      }
    }
    return types;
  }

  /**
   * Adds a subtype constraint for each argument term against the matching generic parameter type:
   * a String argument for a T parameter gives String <: T. Null arguments add no constraint. With
   * the bounds of the executable's type parameters added, a failed solve returns empty.
   */
  private Optional<Term[]> solveTypeArguments(Executable executable, Term... typeArguments) {
    final Type[] parameterTypes = executable.getGenericParameterTypes();
    assert typeArguments.length == parameterTypes.length : "number of argument and parameters should match";

    // Constrain parameters of method to match argument types
    final List constraints = new ArrayList<>();
    for (int i = 0; i < typeArguments.length; i++) {
      if (typeArguments[i] != null) {
        constraints.add(
            new SubtypeConstraint(typeArguments[i], Term.of(parameterTypes[i])));
      }
    }

    // Bound the terms related to the parameter terms, including the type parameters
    TypeTerms.addBoundConstraints(constraints, Arrays.asList(executable.getTypeParameters()));

    // Solve constraints now
    final ConstraintSolver solver;
    if (this.userCodeInfo == null) {
      solver = new ConstraintSolver(SolverContext.forClassLoader(this.classLoader));
    } else {
      solver = new ConstraintSolver(SolverContext.forClassLoader(this.classLoader));
    }
    solver.addAll(constraints);
    final Optional<Solution> optSolution = solver.solve();
    if (!optSolution.isPresent()) {
      return Optional.empty();
    }

    // Return the terms corresponding to the type-parameters in this executable
    final Term[] paramTypes = new Term[executable.getTypeParameters().length];
    // Reads each type parameter's value from the solution, in declaration order, so the array
    // lines up with the indices used by resolveTypeParameters.
    for (int i = 0; i < executable.getTypeParameters().length; i++) {
      final Term type =
          optSolution
              .get()
              .apply(Term.of(executable.getTypeParameters()[i]))
              .checkClosed(
                  "Trying to resolve "
                      + executable
                      + " with arguments "
                      + Arrays.toString(typeArguments)
                      + " fails for argument "
                      + i
                      + ": solution is "
                      + optSolution.get()
                      + ", so the requested type is %s");
      // A null term stays null, which makes resolveTypeParameters use the context for that index;
      // other terms are converted to concrete terms.
      paramTypes[i] = type == null ? null : type.toConcrete();
    }
    return Optional.of(paramTypes);
  }

  /**
   * Non-generic methods, and calls with no value lists, skip inference. Otherwise each value list
   * becomes a list of argument type terms. Duplicate lists collapse in a set, each distinct list
   * resolves the method, and a result is used only if exactly one distinct ExecutableTerm comes
   * out.
   */
  public final ExecutableTerm resolveForValues(
      Term declaringType, Method method, Collection<List<Object>> values) {
    if (method.getTypeParameters().length == 0 || values.isEmpty()) {
      return this.resolveExecutable(declaringType, method);
    }

    final Set<ExecutableTerm> candidates =
        values
            .stream()
            .map(
                list -> {
                  final Type[] genericTypes = method.getGenericParameterTypes();
                  assert genericTypes.length == list.size()
                      : "Argument count must equal count of declared parameters";
                  final List<Term> resolvedTypes =
                      new ArrayList<>(); // Does not contain null elements
                  for (int i = 0; i < list.size(); i++) {
                    final Type genericType = genericTypes[i];
                    // Null values are typed by the declared parameter, but only when it is a plain
                    // Class. A Class value gives Class<X> (X raw for arrays, nothing for
                    // primitives), and any other value is typed by its runtime class. For a
                    // parameter T and values ("a", null), the null value gives nothing.
                    final Object elem = list.get(i);
                    (elem == null
                            ? (genericType instanceof Class<?>)
                                ? typeOfClass((Class<?>) genericType)
                                : Optional.<Term>empty()
                            : (elem instanceof Class<?>)
                                ? ((Class<?>) elem).isPrimitive()
                                    ? Optional.<Term>empty()
                                    : ((Class<?>) elem).isArray()
                                        ? Optional.<Term>of(
                                            ClassTypeTerm.of(Class.class)
                                                .buildWithArguments(
                                                    ConcreteTypeTerm.of((Class<?>) elem)
                                                        .buildRaw()))
                                        : Optional.<Term>of(
                                            ClassTypeTerm.of(Class.class)
                                                .buildWithArguments(
                                                    this.instantiate(
                                                        ((Class<?>) elem))))
                                : typeOfClass(elem.getClass()))
                        .ifPresent(resolvedTypes::add);
                  }

                  // A list where any value produced no term is dropped, since its argument types
                  // would no longer line up with the parameters.
                  if (list.size() == resolvedTypes.size()) {
                    return Optional.of(resolvedTypes);
                  } else {
                    return Optional.<List<Term>>empty();
                  }
                })
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(StreamCollectors.toSet())
            .stream()
            .map(list -> list.toArray(new Term[0]))
            .collect(Collectors.toList())
            .stream()
            .map(typeArguments -> this.resolveExecutable(declaringType, method, typeArguments))
            .collect(StreamCollectors.toSet());

    // With no usable list, or with lists that disagree, the method is resolved without argument
    // types.
    if (candidates.size() == 0) {
      return this.resolveExecutable(declaringType, method);
    } else if (candidates.size() == 1) {
      return candidates.iterator().next();
    } else {
      LOGGER.trace(
          "Unable to determine unique parameterized ExecutableType for given object. "
              + "Found: {}",
          candidates);
      return this.resolveExecutable(declaringType, method);
    }
  }

  /**
   * Arrays give a raw concrete term and non-generic classes their instantiated term; a generic
   * runtime class gives nothing, because a value does not reveal its type arguments. A String
   * value gives String, while an ArrayList value gives empty.
   */
  private Optional<Term> typeOfClass(Class<?> type) {
    if (type.isArray()) {
      return Optional.of(ConcreteTypeTerm.of(type).buildRaw());
    }

    if (type.getTypeParameters().length == 0) {
      return Optional.of(this.instantiate(type));
    }

    return Optional.empty();
  }

  /**
   * All four preconditions are checked only with assertions enabled. The subclass path reads
   * userCodeInfo, which must be non-null.
   */
  public final Stream<Term> instantiateGenericSubclass(ClassTypeTerm type) {
    assert !type.isArray() : "Can't instantiate array subclass";
    assert !type.getTypeClass().isPrimitive() : "Can't instantiate primitive subclass";
    assert type.isGeneric() : "Need a generic class to instantiate";
    assert this.userCodeInfo != null
        : "If calling instantiateGenericSubclass, userCodeInformation must not be null";

    final Term[] typeArguments = type.getTypeArguments();
    final Class<?> rawClass = type.getTypeClass();

    // Handle Comparables manually. If they are generic, extract the argument.
    // Raw comparables get substituted for a string type.
    if (rawClass.equals(Comparable.class)) {
      // Comparable<X> is replaced by X. If X is abstract or an interface and generic, its
      // subclasses are searched instead; if X is abstract but not generic, an error is thrown. For
      // example, Comparable<Integer> yields just Integer.
      if (type.isGeneric()) {
        final Term arg0 = typeArguments[0];
        if (TypeTerms.isAbstractOrInterface(arg0) && arg0.isGeneric()) {
          /*
           * Comparable<ASubclass<S,T>> gets to ASubclass<S, T>
           */
          return this.instantiateGenericSubclass((ClassTypeTerm) arg0);
        } else if (TypeTerms.isAbstractOrInterface(arg0)) {
          throw new BaseException(
              new UnexpectedMessage(
                  "Can't instantiate interface " + arg0 + " nested inside Comparable"));
        } else {
          return Stream.of(arg0);
        }
      } else {
        return Stream.of(TypeTerms.STRING);
      }
    }

    // If the raw class has an alias, that class is loaded without initialisation and given the
    // same type arguments. This single term is returned, and the subclass search is skipped.
    final Optional<String> replacementName = ClassAliases.alias(rawClass.getName());
    if (replacementName.isPresent()) {
      final Class<?> replacement =
          this.loadClass(replacementName.get(), /* initialize= */ false);
      return Stream.of(ClassTypeTerm.of(replacement).buildWithArguments(typeArguments));
    }

    // Search the candidate subclasses and return parameterized types of all the ones that
    // are subtypes of the given base type
    final Set<SubclassCandidate> candidates =
        this.userCodeInfo.findSubclasses(rawClass.getName(), this.packageName);
    // The mapping is lazy: candidates are loaded and checked only when the caller consumes the
    // stream. Each failure inside the lambda is turned into null and filtered out.
    return candidates
        .stream()
        .map(
            candidate -> {
              try {
                // A candidate is dropped when it is not loadable, when loading returns null, or
                // when it is not a subtype of type, which resolveSupertype signals by returning
                // null.
                if (!ClassUtil.isLoadable(candidate.className)) {
                  return null;
                }

                final Class<?> candidateClass =
                    ReflectionLookup.loadClass(candidate.className, this.classLoader);

                if (candidateClass == null) {
                  return null;
                }

                // Attempt to resolve types for the candidate
                final Term candidateType =
                    TypeTerms.resolveSupertype(candidateClass, type);
                if (candidateType == null) { // Ignore non-subtypes
                  return null;
                }

                // A candidate whose resolved arguments include a raw type is dropped, so only
                // fully parameterised subtypes are returned.
                if (candidateType.isGeneric()
                    && Arrays.asList(candidateType.getTypeArguments())
                        .contains(RawTypeTerm.INSTANCE)) {
                  // Ignore subtypes that have raw types.
                  return null;
                }
                return candidateType;
              } catch (final TypeNotPresentException | NoClassDefFoundError e) {
                // Ignore classes that cannot be loaded
                return null;
              } catch (final ForbiddenByPolicyException | DefenderException e) {
                return null;
              } catch (final IllegalArgumentException e) {
                return null;
              }
            })
        .filter(Objects::nonNull);
  }

  /**
   * Loads with Class.forName without running static initialisers. Loading failures become a
   * BaseException, diagnosed from the failure together with the violations recorded by
   * UserCodeSecurityManager.
   */
  private Class<?> loadClass(String name, boolean initialiseClass) {
    try {
      return Class.forName(name, /* initialize= */ false, this.classLoader);
    } catch (TypeNotPresentException | LinkageError | ClassNotFoundException e) {
      throw new BaseException(
          LimitationExceptionUtil.diagnoseClassLoadingException(
              e, UserCodeSecurityManager.INSTANCE.getViolations()));
    }
  }

  /** Exception indicating that instantiating a class failed during solving type unification */
  public static final class TypeInstantiationException extends RuntimeException {

    /**
     * Keep the failing class, its enclosing term (null for top-level classes) and the solver
     * variable; the message repeats the same values.
     */
    private final Class<?> type;
    private final ClassTypeTerm enclosingType;
    private final FreshTypeVariable<GenericDeclaration> solutionVariable;

    /**
     * Private, so only code inside TypeInstantiator, namely instantiate's solver wrapping, can
     * create it.
     */
    private TypeInstantiationException(
        Class<?> type,
        @Nullable ClassTypeTerm enclosingType,
        FreshTypeVariable<GenericDeclaration> solutionVariable,
        Throwable cause) {
      super(
          "Failed to instantiate type parameters of "
              + describeClass(type)
              + " with enclosing class "
              + enclosingType
              + " for solution variable "
              + solutionVariable,
          cause);
      this.type = type;
      this.enclosingType = enclosingType;
      this.solutionVariable = solutionVariable;
    }

    /**
     * Renders the name, type parameters, superclass chain and interfaces. For Foo<S, T> whose
     * superclass B extends A, the result is "Foo<S, T> extends B extends A", followed by "
     * implements " and the list from getAllInterfaces when that list is non-empty.
     */
    private static String describeClass(Class<?> type) {
      final StringBuilder builder = new StringBuilder();

      // Keep track of all the type information we encounter
      builder.append(type.getName());

      // Keep, and if there are any type variables - e.g. < S, T >
      final TypeVariable<?>[] typeParameters = type.getTypeParameters();
      if (typeParameters.length > 0) {
        builder.append("<");
        for (int i = 0; i < typeParameters.length; i++) {
          builder.append(typeParameters[i].getName());
          if (i < (typeParameters.length - 1)) {
            builder.append(", ");
          }
        }
        builder.append(">");
      }

      // Keep the super types other than java.lang.Object
      Class<?> superClass = type.getSuperclass();
      // Stops at Object or at null, which getSuperclass returns for interfaces, so Object never
      // appears.
      while (superClass != null && !superClass.equals(Object.class)) {
        builder.append(" extends ").append(superClass.getName());
        superClass = superClass.getSuperclass();
      }

      // Keep the interfaces, e.g. "implements ClassName, ClassName2, ClassName3"
      final List<Class<?>> interfaces = ClassUtil.getAllInterfaces(type);
      if (!interfaces.isEmpty()) {
        builder.append(" implements ");
        for (int i = 0; i < interfaces.size(); i++) {
          builder.append(interfaces.get(i).getName());
          if (i < (interfaces.size() - 1)) {
            builder.append(", ");
          }
        }
      }

      return builder.toString();
    }
  }
}
