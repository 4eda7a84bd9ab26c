/*
 * Answers type questions about reflection-backed type terms: predicates on classes, erasure,
 * subtyping and assignability with primitive widening and boxing, constraint-based resolution of
 * free variables, normalisation of class arguments, member collection and overload resolution. The
 * constant class terms and the two widening tables are shared static state, filled by the static
 * initializer before any method runs. Overload resolution chains the pieces: resolveOverload
 * gathers candidates through getAllMembers and tests each with isApplicable. getAllMembers
 * recurses through MemberScope into every supertype, places members on instantiated supertypes via
 * findSupertype and SupertypeFinder, and drops overridden ones with OverrideChecker. Several
 * routines hand constraint systems to ConstraintSolver and apply the resulting Solution back onto
 * a term.
 */
package com.zalviren.tir.types;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.function.StreamUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.tir.types.constraint.Constraint;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.EqualityConstraint;
import com.zalviren.tir.types.constraint.FreshTypeVariable;
import com.zalviren.tir.types.constraint.SolverContext;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.types.terms.model.TypeTerm;
import com.zalviren.tir.term.executable.BoundParseException;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ConcreteTypeTerm;
import com.zalviren.tir.term.executable.CyclicSubstitutionException;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Solution;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.term.executable.WildcardTypeTerm;

import java.io.Serializable;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;

public class TypeTerms {

    /**
     * Primitive terms built without arguments; they double as keys and values in the widening
     * successor table, so lookups there depend on Term equality with these instances.
     */
    public static final ClassTypeTerm BOOLEAN = ClassTypeTerm.of(boolean.class).build();
    public static final ClassTypeTerm BYTE = ClassTypeTerm.of(byte.class).build();
    public static final ClassTypeTerm CHAR = ClassTypeTerm.of(char.class).build();
    public static final ClassTypeTerm SHORT = ClassTypeTerm.of(short.class).build();
    public static final ClassTypeTerm INT = ClassTypeTerm.of(int.class).build();
    public static final ClassTypeTerm LONG = ClassTypeTerm.of(long.class).build();
    public static final ClassTypeTerm FLOAT = ClassTypeTerm.of(float.class).build();
    public static final ClassTypeTerm DOUBLE = ClassTypeTerm.of(double.class).build();

    public static final ClassTypeTerm VOID = ClassTypeTerm.of(void.class).build();

    public static final ClassTypeTerm BOXED_BOOLEAN =
            ClassTypeTerm.of(Boolean.class).build();
    public static final ClassTypeTerm BOXED_BYTE = ClassTypeTerm.of(Byte.class).build();
    public static final ClassTypeTerm BOXED_CHARACTER =
            ClassTypeTerm.of(Character.class).build();
    public static final ClassTypeTerm BOXED_SHORT = ClassTypeTerm.of(Short.class).build();
    public static final ClassTypeTerm BOXED_INTEGER =
            ClassTypeTerm.of(Integer.class).build();
    public static final ClassTypeTerm BOXED_LONG = ClassTypeTerm.of(Long.class).build();
    public static final ClassTypeTerm BOXED_FLOAT = ClassTypeTerm.of(Float.class).build();
    public static final ClassTypeTerm BOXED_DOUBLE =
            ClassTypeTerm.of(Double.class).build();
    /**
     * Read by isLeafType, which compares a term against it by equality.
     */
    private static ClassTypeTerm BOXED_VOID = ClassTypeTerm.of(Void.class).build();

    public static final ClassTypeTerm EXCEPTION = ClassTypeTerm.of(Exception.class).build();
    public static final ClassTypeTerm RUNTIME_EXCEPTION =
            ClassTypeTerm.of(RuntimeException.class).build();
    private static final ClassTypeTerm CHAR_SEQUENCE =
            ClassTypeTerm.of(CharSequence.class).build();
    public static final ClassTypeTerm CLONEABLE = ClassTypeTerm.of(Cloneable.class).build();
    public static final ClassTypeTerm NUMBER = ClassTypeTerm.of(Number.class).build();
    public static final ClassTypeTerm OBJECT = ClassTypeTerm.of(Object.class).build();
    private static final ClassTypeTerm RANDOM_ACCESS =
            ClassTypeTerm.of(RandomAccess.class).build();
    public static final ClassTypeTerm STRING = ClassTypeTerm.of(String.class).build();
    public static final ClassTypeTerm SERIALIZABLE =
            ClassTypeTerm.of(Serializable.class).build();
    private static final ClassTypeTerm PATTERN = ClassTypeTerm.of(Pattern.class).build();

    public static final ClassTypeTerm ARRAYS = ClassTypeTerm.of(Arrays.class).build();

    /**
     * Strict widening relation on primitive terms, keyed by the narrower type; it has no entry for
     * boolean or double and never lists a type as its own successor, so isPrimitiveWidening
     * handles identity before consulting it.
     */
    private static final LinkedHashMap<Term, LinkedHashSet<Term>> PRIMITIVE_WIDENING_SUCCESSORS
            = new LinkedHashMap<>();

    /**
     * Class-keyed widening table used by isPrimitiveWideningClass; unlike the term table every
     * list starts with the source class itself, so the relation is reflexive and boolean or double
     * widen only to themselves.
     */
    private static final Map<Class<?>, List<Class<?>>> PRIMITIVE_WIDENING_TARGETS
            = new LinkedHashMap<>();

    static {
        // Linked collections keep insertion order, narrowest target first; e.g. BYTE maps to
        // SHORT, INT, LONG, FLOAT, DOUBLE, while CHAR skips SHORT, so char to short is not a
        // widening here.
        PRIMITIVE_WIDENING_SUCCESSORS.put(BYTE,
                new LinkedHashSet<>(Arrays.asList(SHORT, INT, LONG, FLOAT, DOUBLE)));
        PRIMITIVE_WIDENING_SUCCESSORS.put(SHORT,
                new LinkedHashSet<>(Arrays.asList(INT, LONG, FLOAT, DOUBLE)));
        PRIMITIVE_WIDENING_SUCCESSORS.put(CHAR,
                new LinkedHashSet<>(Arrays.asList(INT, LONG, FLOAT, DOUBLE)));
        PRIMITIVE_WIDENING_SUCCESSORS.put(INT,
                new LinkedHashSet<>(Arrays.asList(LONG, FLOAT, DOUBLE)));
        PRIMITIVE_WIDENING_SUCCESSORS.put(LONG,
                new LinkedHashSet<>(Arrays.asList(FLOAT, DOUBLE)));
        PRIMITIVE_WIDENING_SUCCESSORS.put(FLOAT,
                new LinkedHashSet<>(Collections.singletonList(DOUBLE)));

        // Each list mirrors the term table plus the source class; e.g. char.class maps to char,
        // int, long, float, double but not to short or byte.
        PRIMITIVE_WIDENING_TARGETS.put(boolean.class, Collections.singletonList(boolean.class));
        PRIMITIVE_WIDENING_TARGETS.put(byte.class,
                Arrays.asList(byte.class, short.class, int.class, long.class, float.class, double.class));
        PRIMITIVE_WIDENING_TARGETS.put(short.class,
                Arrays.asList(short.class, int.class, long.class, float.class, double.class));
        PRIMITIVE_WIDENING_TARGETS.put(char.class,
                Arrays.asList(char.class, int.class, long.class, float.class, double.class));
        PRIMITIVE_WIDENING_TARGETS.put(int.class,
                Arrays.asList(int.class, long.class, float.class, double.class));
        PRIMITIVE_WIDENING_TARGETS.put(long.class,
                Arrays.asList(long.class, float.class, double.class));
        PRIMITIVE_WIDENING_TARGETS.put(float.class,
                Arrays.asList(float.class, double.class));
        PRIMITIVE_WIDENING_TARGETS.put(double.class, Collections.singletonList(double.class));
    }

    /**
     * True only when the term resolves to java.lang.Class itself; terms without a class, such as
     * variables, give an empty Optional and hence false.
     */
    public static boolean isClassObjectType(Term type) {
        return type.findClass().filter(Class.class::equals).isPresent();
    }

    /**
     * Reads the reflective final modifier; a term with no class counts as not final.
     */
    public static boolean isFinalClass(Term type) {
        return type.findClass().filter(c -> Modifier.isFinal(c.getModifiers())).isPresent();
    }

    /**
     * String, Class and primitive terms are leaves outright; any other term, BOXED_VOID included,
     * is a leaf only when isEnum reports it as an enum. For example INT returns true without
     * reaching the enum check.
     */
    public static boolean isLeafType(Term current) {
        if (!current.equals(TypeTerms.STRING) && !isClassObjectType(current)) {
            if (!current.isPrimitive()
                    || current.equals(TypeTerms.BOXED_VOID)) {
                return current.isEnum();
            }
        }
        return true;
    }

    /**
     * False for terms that resolve to no class.
     */
    public static boolean isInterfaceType(Term current) {
        return current.findClass().filter(Class::isInterface).isPresent();
    }

    /**
     * Reflection reports interfaces with the abstract modifier, so this is already true for any
     * interface term as well as for abstract classes.
     */
    public static boolean isAbstractType(Term current) {
        return current.findClass().filter(c -> Modifier.isAbstract(c.getModifiers())).isPresent();
    }

    /**
     * Either check alone yields false for terms without a class, so the disjunction does too.
     */
    public static boolean isAbstractOrInterface(Term current) {
        return isInterfaceType(current) || isAbstractType(current);
    }

    public static String getBinaryName(Term current) {
        return current.getClassName().getBinaryClassName();
    }

    /**
     * Erase generic information from a term.
     *
     * <p>Variables and wildcards become their bound (or {@code Object}), raw terms become
     * {@code Object}, and parameterised classes are rebuilt. Subterms are kept as they are.</p>
     * */
    public static Term erase(Term term) {
        // Non-recursive, so for a class term the arguments come back unchanged; a variable T
        // bounded by Number erases to Number, a wildcard with lower bound Integer erases to
        // Integer, and a raw term to Object.
        return eraseWith(term, false);
    }

    /**
     * Like {@link #erase}, but also erases all subterms.
     * */
    public static Term eraseRecursively(Term term) {
        return eraseWith(term, true);
    }

    /**
     * One anonymous visitor dispatches on the term kind; the recursive flag is captured so that
     * eraseSubterm either re-enters the same visitor or returns the subterm untouched.
     */
    private static Term eraseWith(Term term, final boolean recursive) {
        final Object o = term.accept(new Term.TypeTermVisitor() {
            // Shared by every case that produces a bound, the enclosing type or arguments, so
            // recursion depth follows the term's nesting only when recursive is set.
            private Term eraseSubterm(Term term) {
                if (recursive) {
                    return (Term) term.accept(this);
                }
                return term;
            }

            @Override
            public final Object visitWildcardTypeTerm(WildcardTypeTerm term) {
                final WildcardTypeTerm wildcard = term;
                // A lower bound wins over upper bounds, then the first upper bound, then Object.
                // orElse evaluates its argument eagerly, so the upper-bound branch is computed
                // even when a lower bound is present and only its result is discarded.
                return wildcard.getLowerBound().map(bound -> eraseSubterm(bound))
                        .orElse(wildcard.getUpperBounds().stream().findFirst()
                                .map(bound -> eraseSubterm(bound))
                                .orElse(TypeTerms.OBJECT));
            }

            @Override
            public final Object visitVariableTypeTerm(VariableTypeTerm term) {
                // Only the first declared bound is used, so for an intersection bound Number and
                // Comparable the result is Number; an unbounded variable becomes Object.
                return term.getBounds().stream().findFirst()
                        .map(this::eraseSubterm)
                        .orElse(TypeTerms.OBJECT);
            }

            @Override
            public final Object visitRawTypeTerm(RawTypeTerm term) {
                // Raw terms carry no class, so Object is the only erasure available.
                return TypeTerms.OBJECT;
            }

            @Override
            public final Object visitClassTypeTerm(ClassTypeTerm term) {
                final ClassTypeTerm type = term;

                // Non-generic class terms, including any enclosing type, are returned as the same
                // instance.
                if (!type.isGeneric()) {
                    return type;
                }

                final Class<?> cls = type.getTypeClass();

                // A top-level class has no enclosing type, and the null is passed through to
                // withEnclosing rather than replaced.
                final Term enclosingType =
                        Optional.ofNullable(type.getEnclosingType())
                                .map(bound -> eraseSubterm(bound))
                                .orElse(null);

                final Term[] eraseParameters =
                        Stream.of(type.subterms())
                                .map(bound -> eraseSubterm(bound))
                                .toArray(i -> new Term[i]);

                // The class is rebuilt rather than mutated, so the visited term stays unchanged;
                // the cast assumes the enclosing type still erases to a class term.
                return (Term) ClassTypeTerm.of(cls)
                        .withEnclosing((ClassTypeTerm) enclosingType)
                        .buildWithArguments(eraseParameters);
            }

            @Override
            public final Object visitArrayTypeTerm(ArrayTypeTerm term) {
                // The component is handled first and then re-wrapped once, so an array keeps its
                // dimension count: a String array of arrays stays two-dimensional.
                return eraseSubterm(term.getComponentType())
                        .arrayOf();
            }
        });
        // Every visitor case returns a Term, which makes this cast hold for any input kind.
        return (Term) o;
    }

    /**
     * Erases a closed term, i.e. one without free type variables, to a concrete term.
     *
     * <p>This asserts that the term given does not have any free type variables.</p>
     *
     * @see TypeTerms#erase
     * @see TypeTerms#eraseRecursively
     */
    public static ConcreteTypeTerm toConcreteTerm(Term term) {
        // The closedness check is an assert, so it runs only with assertions enabled; without them
        // an open term goes straight to erase and the cast below is what fails on it.
        assert term.freeVariables().isEmpty():
                String.format("Expected a closed type term (no variables) for concretisation, but got %s", term);
        // Plain erase is enough because a closed term has no variables left to widen; the result
        // is cast to the concrete term kind.
        return (ConcreteTypeTerm) erase(term);
    }

    /**
     * Appends to the caller's list, one subtype constraint per declared bound; e.g. a variable
     * bounded by Number and Comparable adds two constraints, and a variable that reports no bounds
     * is bounded by Object so every variable yields at least one constraint.
     */
    public static void addBoundConstraints(List<Constraint> constraints, Iterable<TypeVariable<?>> bound) {
        for (TypeVariable<?> typeVariable : bound) {
            final VariableTypeTerm var = new VariableTypeTerm(typeVariable);
            final Type[] bounds = typeVariable.getBounds();
            // Reflection parses each bound into a term before it becomes the right side of a
            // constraint.
            if (bounds.length > 0) {
                final List<Term> types = Term.fromTypes(Arrays.asList(bounds));
                types.forEach(bound1 -> constraints.add(new SubtypeConstraint(var, bound1)));
            } else {
                constraints.add(new SubtypeConstraint(var, TypeTerms.OBJECT));
            }
        }
    }

    /**
     * Resolve the given term completely to a concrete type.
     *
     * <p>If the term has free variables, the constraint system of their bounds is
     * solved and the solution is substituted into the term.</p>
     *
     * <p>If there is no solution, all variables are substituted with raw.</p>
     */
    public static ConcreteTypeTerm resolveToConcrete(Term term) {
        final Term resolved;
        // A closed term needs no solving, and toConcreteTerm below then only erases it.
        if (term.freeVariables().isEmpty()) {
            // Already a closed type - no need to resolve the system
            resolved = term;
        } else {
            // The system holds only the declared bounds of the free variables, not any context, so
            // the solver is free to pick any instantiation that satisfies them.
            final List<Constraint> constraints = new ArrayList<>();
            addBoundConstraints(constraints, term.freeVariables());

            final ConstraintSolver solver = new ConstraintSolver(SolverContext.create());
            solver.addAll(constraints);

            // When no solution exists, every free variable is mapped to the raw term, so a List
            // over T becomes a List over raw rather than failing.
            final Solution solution = solver.solve()
                    .orElseGet(
                            () -> {
                                Solution fallbackSolution = new Solution();
                                term.freeVariables()
                                        .forEach(
                                                t -> fallbackSolution.put(t, RawTypeTerm.INSTANCE));
                                return fallbackSolution;
                            });

            // Substitution must remove all free variables here, since toConcreteTerm asserts that
            // the term is closed.
            resolved = solution.apply(term);
        }

        return toConcreteTerm(resolved);
    }

    private static Term componentTypeOf(Term type) {
        return ((ArrayTypeTerm) type).getComponentType();
    }

    /**
     * Instantiates an executable whose return type must fit a given functional type: one
     * constraint ties the generic return type below the target type, another binds a fresh
     * variable to the declaring class with its own variables. The solved declaring class and
     * per-type-parameter arguments then form the executable term; an unsolvable system gives
     * empty.
     */
    public static Optional<ExecutableTerm> resolveExecutable(Term functionalType, Executable executable) {
        // The fresh variable exists only to read the instantiated declaring class back out of the
        // solution map.
        final FreshTypeVariable<?> variable = new FreshTypeVariable<>();
        final ConstraintSolver constraintSolver = new ConstraintSolver(SolverContext.create());

        // For a constructor the annotated return type is the constructed class, so constructors
        // take part on the same terms as methods.
        constraintSolver.add(new SubtypeConstraint(
                Term.of(executable.getAnnotatedReturnType().getType()),
                functionalType));
        // The equality constraint is what makes the fresh variable appear in the solution, so the
        // lookup after solving finds the declaring class term.
        constraintSolver.add(new EqualityConstraint(new VariableTypeTerm(variable),
                        (Term) ConcreteTypeTerm.forClass(executable.getDeclaringClass())
                                .buildWithVariables(true)));
        Optional<Solution> result = constraintSolver.solve();
        if (!result.isPresent()) {
            return Optional.empty();
        }

        final Map<TypeVariable<?>, Term> variableTypeTermTermMap = result.get().asMap();
      ClassTypeTerm declaringTerm =
                (ClassTypeTerm) variableTypeTermTermMap.get(variable);

        final List<Term> parameters =
                Stream.of(executable.getTypeParameters())
                .map(variableTypeTermTermMap::get)
                .map(result1 -> {
                    // Type parameters the solver left unbound or bound to raw become Object, so
                    // the argument list always has one entry per type parameter of the executable.
                    if (result1 == null || result1.equals(RawTypeTerm.INSTANCE)) {
                        return TypeTerms.OBJECT;
                    }
                    return result1;
                })
                .collect(Collectors.toList());

        // The executable is attached to the solved declaring class so that its parameter and
        // return types are read through that class's arguments.
        return Optional.of(declaringTerm
                .forExecutable(executable)
                .withArgList(parameters));
    }

    @Deprecated
    public static Class<?> toClass(Term term) {
        // The AssertionError is thrown explicitly, so it fires even with assertions disabled
        // whenever the term has no class.
        return term.findClass().orElseThrow(() -> new AssertionError("called find with non-concrete type"));
    }

    /**
     * Identity is checked first so that identical non-class terms, such as the same variable,
     * still count as the same class.
     */
    public static boolean isSameClass(Term first, Term second) {
        if (first == second) {
            return true;
        }
        // Only the classes are compared, so List over String and List over Integer are the same
        // class here; arrays, variables and wildcards give false unless identical.
        if (first instanceof ClassTypeTerm && second instanceof ClassTypeTerm) {
            return ((ClassTypeTerm) first).getTypeClass().equals(((ClassTypeTerm) second).getTypeClass());
        }
        return false;
    }

    /**
     * Strips exactly one dimension: a two-dimensional String array yields a one-dimensional String
     * array, not String.
     */
    public static Term getComponentType(Term term) {
        assert term.isArray() :
                String.format("Expected array in getComponentType, but %s", term);
        return term.subterms()[0];
    }

    /**
     * Unwrap an array term.
     *
     * <p>For a given array term this will return the type wrap held in the
     * array, and the number of dimensions of the array.</p>
     *
     * <p>For example, with {@code String[][]} this will return
     * {@code (String, 2)}.</p>
     * */
    public static Pair<ClassTypeTerm, Integer> unwrapArray(Term term) {
        // Each pass strips one level; a non-array term returns itself with dimension 0, and an int
        // array returns INT with dimension 1, since primitive terms are class terms.
        int dimension = 0;
        Term current = term;
        while (current.isArray()) {
            dimension++;
            current = current.subterms()[0];
        }
        // An array of a type variable has a non-class element, so it fails this assertion, and
        // with assertions off the cast below throws ClassCastException.
        assert current instanceof ClassTypeTerm :
                "Element type of an array must be class, got " + current;
        return Pair.of((ClassTypeTerm) current, dimension);
    }

    public static Term getElementType(Term term) {
        return unwrapArray(term).first;
    }

    public static Integer getArrayDimensions(Term term) {
        return unwrapArray(term).second;
    }

    /**
     * Class.isMemberClass excludes top-level, local and anonymous classes; a term with no class
     * gives false.
     */
    public static boolean isMemberClass(Term term) {
        return term.findClass().map(Class::isMemberClass).orElse(Boolean.FALSE);
    }

    private static boolean isStaticMember(Term term) {
        return term.findClass().map(c -> Modifier.isStatic(c.getModifiers())).orElse(Boolean.FALSE);
    }

    /**
     * Both helpers need a member class, so a top-level class is neither a static nested class nor
     * an inner class.
     */
    public static boolean isStaticNestedClass(Term term) {
        return isMemberClass(term)
                && isStaticMember(term);
    }

    /**
     * Membership plus a missing static modifier, the complement of isStaticNestedClass among
     * member classes.
     */
    public static boolean isInnerClass(Term term) {
        return isMemberClass(term)
                && !isStaticMember(term);
    }

    /**
     * Returns null both for non-class terms and for class terms that have no enclosing type, so
     * callers cannot tell the two apart.
     */
    @Nullable
    public static ClassTypeTerm getEnclosingType(Term term) {
        if (term instanceof ClassTypeTerm) {
            return ((ClassTypeTerm) term).getEnclosingType();
        }
        return null;
    }

    /**
     * Resolve a class term to a normal form.
     *
     * <p>Wildcard arguments are kept. An argument of a type parameter that is bounded by
     * another type parameter of the class is copied from that parameter. Other arguments
     * that don't meet their declared bounds are replaced by a bound where possible.
     * Closed arguments are then substituted into the arguments that still have free
     * variables.</p>
     * */
    public static ClassTypeTerm normalise(ClassTypeTerm classTypeTerm) {
        // The enclosing type is normalised first and recursively, so the whole outer chain is in
        // normal form before this class is rebuilt; a top-level class keeps a null enclosing type.
        final ClassTypeTerm enclosing =
                Optional.ofNullable(classTypeTerm.getEnclosingType())
                        .map(TypeTerms::normalise)
                        .orElse(null);

        final Class<?> declaringClass =
                classTypeTerm.getTypeClass();

        // Declared parameters are indexed in parallel with the argument subterms, position i of
        // one matching position i of the other; a raw class term with no arguments skips every
        // loop.
        final TypeVariable<? extends Class<?>>[] declaredTypeVariables =
                declaringClass.getTypeParameters();

        final Term[] parameters =
                classTypeTerm.subterms();

        // The three variable arrays are the same array, as are variables and parameters, so the
        // loop reads a single parallel pair of declared variable and given argument.
        final TypeVariable<? extends Class<?>>[] types =
                declaredTypeVariables;
        final Term[] variables =
                parameters;

        final TypeVariable<? extends Class<?>>[] typeVariables =
                declaredTypeVariables;

        // One slot per argument; slots that belong to an indirection stay null until the copy
        // after the loop.
        Term[] resolvedVariables = new Term[variables.length];

        // Maps an argument index to the index of the class parameter its declared bound names
        // directly, preserving insertion order.
        final Map<Integer, Integer> indirections = new LinkedHashMap<>();

        for (int i = 0; i < variables.length; ++i) {
            // Wildcard arguments skip bound checking and are never the target of an indirection.
            if (variables[i] instanceof WildcardTypeTerm) {
                resolvedVariables[i] = variables[i];
                continue;
            }

            TypeVariable<? extends Class<?>> var = types[i];
            // For Foo with parameters A and B extends A, B's bound is A at index 0, so the
            // argument for B is discarded and later replaced by A's: Foo over Number and Integer
            // normalises to Foo over Number and Number. The index is found a second time on the
            // next lines with the same arrays.
            if (findBoundVariableIndex(typeVariables, var) >= 0) {
                final int varIndex = i;
                final int boundIndex = findBoundVariableIndex(types, types[i]);
                indirections.put(varIndex, boundIndex);
                continue;
            }

            final TypeVariable<? extends Class<?>> typeVariable = types[i];
            final Term replacementVar = variables[i];

            final List<Term> bounds =
                    Term.fromTypes(Arrays.asList(typeVariable.getBounds()));

            // The argument is kept when it is a subtype of every declared bound as judged by
            // isSubtype, which compares concrete classes without their arguments.
            if (bounds.stream()
                    .allMatch(bound -> TypeTerms.isSubtype(replacementVar, bound))) {
                // no worries, the correct variable is there already
                resolvedVariables[i] = replacementVar;
            } else if (replacementVar instanceof RawTypeTerm) {
                // raw types are kept as they are
                resolvedVariables[i] = replacementVar;
            } else {
                // allMatch is true on an empty stream, so reaching this branch implies at least
                // one bound.
                assert !bounds.isEmpty() : "allMatch matches empty stream";
                // Try taking the first bound
                final Term candidateTerm = bounds.get(0);
                // The first bound replaces the argument when it is narrower; e.g. a parameter
                // bounded by Integer given Number becomes Integer, since Integer is a subtype of
                // Number.
                if (TypeTerms.isSubtype(candidateTerm, replacementVar)) {
                    resolvedVariables[i] = candidateTerm;
                } else if (!(replacementVar instanceof VariableTypeTerm)
                        && candidateTerm instanceof VariableTypeTerm
                        && ((VariableTypeTerm) candidateTerm).getBounds().size() > 0
                        && TypeTerms.isSubtype(((VariableTypeTerm) candidateTerm).getBounds().get(0),
                                replacementVar)) {
                    // When the first bound is itself a bounded variable and the argument is not a
                    // variable, that variable's first bound is used if it is narrower than the
                    // argument.
                    resolvedVariables[i] = ((VariableTypeTerm) candidateTerm).getBounds().get(0);
                } else if (replacementVar instanceof VariableTypeTerm
                        && ((VariableTypeTerm) replacementVar).getBounds().size() == 0) {
                    // An unbounded variable argument carries no information, so the first declared
                    // bound replaces it.
                    resolvedVariables[i] = candidateTerm;
                } else {
                    // Every other mismatch is reported as an unexpected-state exception naming the
                    // bounds and the argument.
                    throw new BaseException(new UnexpectedMessage(
                            String.format("Can't enforce bounds %s on %s",
                                    bounds, replacementVar)));
                }
            }
        }

        // Copies run after the main loop so the source slot is filled even when it comes later;
        // e.g. with parameters B extends A then A, entry 0 maps to 1 and slot 0 receives slot 1's
        // result.
        for (Map.Entry<Integer, Integer> entries : indirections.entrySet()) {
            resolvedVariables[entries.getKey()] = resolvedVariables[entries.getValue()];
        }

        final List<Term> parsedBounds =
                Arrays.asList(resolvedVariables);


        // Declared variable to resolved argument, in parameter order; the merge function only
        // matters for duplicate keys, which distinct declared variables do not produce.
        final LinkedHashMap<TypeVariable, Term> mapping =
                IntStream.range(0, resolvedVariables.length)
                        .boxed()
                        .collect(Collectors.toMap(
                                integer -> typeVariables[integer.intValue()],
                                integer -> resolvedVariables[integer.intValue()],
                                (t, t2) -> t2, LinkedHashMap::new));

        // partitioningBy always returns both keys, so the true and false lists are never null,
        // only possibly empty.
        List<TypeVariable> resolvedKeys =
                mapping.keySet()
                        .stream()
                        .collect(Collectors.partitioningBy(
                                typeVariable -> mapping.get(typeVariable).freeVariables().isEmpty()))
                        .get(true);

        List<TypeVariable> unresolvedKeys =
                mapping.keySet()
                        .stream()
                        .collect(Collectors.partitioningBy(
                                typeVariable -> mapping.get(typeVariable).freeVariables().isEmpty()))
                        .get(false);

        // Starting from the total count means the loop runs only if at least one argument is
        // already closed; with every argument open, or no arguments at all, it is skipped.
        int numUnresolved = resolvedVariables.length;
        int numUnresolvedPrev = unresolvedKeys.size();

        // Substitute closed arguments into the others until no more progress is made
        while (numUnresolvedPrev < numUnresolved) {
            // Each closed argument is substituted for its declared variable in every open
            // argument; e.g. with A mapped to String and B mapped to a List over A, B becomes a
            // List over String and the open count drops from 1 to 0.
            for (TypeVariable resolved : resolvedKeys) {
                final Solution substitution =
                        Solution.singleton(resolved, mapping.get(resolved));

                for (TypeVariable unresolved : unresolvedKeys) {
                    mapping.put(unresolved,
                            substitution.apply(mapping.get(unresolved)));
                }

                resolvedKeys =
                        mapping.keySet()
                                .stream()
                                .collect(Collectors.partitioningBy(
                                        typeVariable ->
                                                mapping.get(typeVariable).freeVariables().isEmpty()))
                                .get(true);

                unresolvedKeys =
                        mapping.keySet()
                                .stream()
                                .collect(Collectors.partitioningBy(
                                        typeVariable ->
                                                mapping.get(typeVariable).freeVariables().isEmpty()))
                                .get(false);

                // The counters track only the latest single substitution, so the outer loop
                // repeats while that step still reduced the number of open arguments.
                numUnresolved = numUnresolvedPrev;
                numUnresolvedPrev = unresolvedKeys.size();
            }
        }

        // Written back by declared position, so argument order matches the class's parameter order
        // again.
        for (int i = 0; i < resolvedVariables.length; ++i) {
            resolvedVariables[i] =
                    mapping.get(typeVariables[i]);
        }

        final Term[] finalParameters =
                resolvedVariables;



        // Only when the input term was closed is the output held to the same standard: the
        // enclosing type through checkConcrete and each final argument through checkClosed.
        if (classTypeTerm.freeVariables()
                .isEmpty()) {

            if (enclosing != null) {
                enclosing.checkConcrete();
            }
            Term[] copy = finalParameters;
            int i = 0;
            int length = finalParameters.length;
            Term currentType;
            for ( ; i < length; i++) {
                currentType = copy[i];
                currentType.checkClosed();
            }
        }

        // Rebuilt from the class and normalised enclosing type, so the caller's term is not
        // modified.
        return ClassTypeTerm.of(classTypeTerm.getTypeClass())
                .withEnclosing(enclosing)
                .buildWithArguments(finalParameters);
    }

    /**
     * Returns the index of the first other parameter of the class that appears directly as a bound
     * of the given one, or -1; only bare variable bounds count, so a bound such as a List over A
     * does not.
     */
    private static int findBoundVariableIndex(TypeVariable[] types, TypeVariable type) {
        final List<TypeVariable> boundVariables =
                Arrays.stream(type.getBounds())
                        .filter(bound -> bound instanceof TypeVariable)
                        .map(bound -> (TypeVariable) bound)
                        .collect(Collectors.toList());
        // Without any variable bound there is nothing to look up, which is the common case for
        // parameters bounded by classes.
        if (boundVariables.isEmpty()) {
            return -1;
        }

        // The parameter itself is skipped so that it cannot refer to its own index.
        for (int i = 0; i < types.length; ++i) {
            final TypeVariable typeVariable = types[i];
            if (typeVariable.equals(type)) {
                continue;
            }

            // Matches by TypeVariable equality against the declared variables of the same class.
            if (boundVariables.stream()
                    .anyMatch(boundVar -> boundVar.equals(typeVariable))) {
                return i;
            }
        }

        return - 1;
    }

    /**
     * Returns the first element that isSubtype reports as a subtype of every element, itself
     * included; e.g. Integer, Number, Object yields Integer, and an empty list yields empty.
     */
    public static Optional<Term> findCommonSupertype(List<Term> targetList) {
        for (Term term : targetList) {
            if (targetList.stream()
                    .allMatch(other ->
                           TypeTerms.isSubtype(term, other))) {
                return Optional.of(term);
            }
        }
        return Optional.empty();
    }


    /**
     * Checks only the direct subterms of the term and of each enclosing class term in turn, so a
     * variable nested deeper, as in a List of a List over T, passes; the error is thrown
     * explicitly and fires with assertions disabled.
     */
    public static void assertNoVariables(Term type) {
        Term current = type;
        // The loop walks outward through the enclosing chain and ends at the first term that is
        // not a class or has no enclosing type.
        while (true) {
            if (Arrays.stream(current.subterms())
                    .anyMatch(t -> t instanceof VariableTypeTerm)) {
                throw new AssertionError(
                        "Expected a type without variables, but got "
                                + current
                                + " with subterms: "
                                + Arrays.toString(current.subterms()));
            }

            if (current instanceof ClassTypeTerm) {
                current = ((ClassTypeTerm) current).getEnclosingType();

                if (current != null) {
                    continue;
                }
            }

            return;
        }
    }

    /**
     * Find the supertype of {@code from} whose class is {@code to}.
     *
     * <p>Returns empty if {@code from} is not assignable to {@code to}.</p>
     * */

    public static Optional<Term> findSupertype(Term from, Class<?> to) {
        // A cheap reflective check rules out unrelated classes and terms without a class before
        // the visitor runs, since the visitor throws for those.
        if (!from.findClass().filter(to::isAssignableFrom).isPresent()) {
            return Optional.empty();
        }

        // E.g. from ArrayList over String to List, the walk goes through AbstractList over String
        // and then reaches List over String by substituting the argument at each step.
        return Optional.of((Term) from.accept(new SupertypeFinder(to)));
    }

    /**
     * Check whether {@code current} is a subtype of {@code conceptuallyParent}.
     *
     * <p>Primitive types are compared by primitive widening. Arrays are subtypes of
     * {@code Object}, {@code Serializable} and {@code Cloneable}, and of arrays with
     * a component type they are a subtype of.</p>
     */
    @Deprecated
    public static boolean isSubtype(Term current, Term conceptuallyParent) {
        // Arrays are handled by stripping one dimension per pass and looping, so nested arrays are
        // compared level by level until a non-array or a decision is reached.
        while (true) {
            if (current.equals(conceptuallyParent)) {
                return true;
            }

            // Primitives use the reflexive class table, so INT is a subtype of LONG here, but
            // never of a boxed type.
            if (current.isPrimitive() && conceptuallyParent.isPrimitive()) {
                final Class<?> currentCls =
                        (Class<?>) current.findClass().get();
                final Class<?> parentCls =
                        (Class<?>) conceptuallyParent.findClass().get();
                return isPrimitiveWideningClass(currentCls, parentCls);
            }

            if (!current.isArray()) {
                break;
            }

            // Any array is a subtype of the three types every array implements or extends; only
            // the unparameterised constants are matched.
            if (conceptuallyParent.equals(OBJECT)
                    || conceptuallyParent.equals(SERIALIZABLE)
                    || conceptuallyParent.equals(CLONEABLE)) {
                return true;
            }

            if (!conceptuallyParent.isArray()) {
                return false;
            }

            // Both are arrays at this point, so the first subterm is the component type.
            final Term parentComponent = conceptuallyParent.subterms()[0];
            final Term currentComponent = current.subterms()[0];

            // Primitive components must match exactly: an int array is not a subtype of a long
            // array even though int widens to long.
            if (parentComponent.isPrimitive() && currentComponent.isPrimitive()) {
                return parentComponent.equals(currentComponent);
            }

            // Mixing a primitive and a reference component is never a subtype: an int array is not
            // an Object array.
            if (parentComponent.isPrimitive() || currentComponent.isPrimitive()) {
                return false;
            }

            current = currentComponent;
            conceptuallyParent = parentComponent;
        }
        // Variables, wildcards and raw terms fall out here unless they were equal at the start.
        if (!(current instanceof ConcreteTypeTerm)
                || !(conceptuallyParent instanceof ConcreteTypeTerm)) {
            return false;
        }

        // Reflective assignability ignores type arguments, so a List over String counts as a
        // subtype of a Collection over Integer.
        return ((ConcreteTypeTerm) conceptuallyParent).getTypeClass()
                .isAssignableFrom(((ConcreteTypeTerm) current).getTypeClass());

    }

    /**
     * Term-based strict widening plus identity; e.g. SHORT to INT is true, INT to SHORT is false,
     * and boolean or double reach only themselves.
     */
    private static boolean isPrimitiveWidening(Term from, Term to) {
        if (from.equals(to)) {
            return true;
        }
        // Only numeric primitives other than double have entries, so any other term returns false
        // here.
        final Set<Term> successors = PRIMITIVE_WIDENING_SUCCESSORS.get(from);
        if (successors == null) {
            return false;
        }

        if (successors.contains(to)) {
            return true;
        }
        return false;
    }

    /**
     * Check if {@code from} can be assigned to {@code to}, taking primitive
     * widening, boxing and unboxing into account.
     */
    public static boolean isAssignable(Term from, Term to) {
        // Tried in order: equality, primitive widening, subtyping, boxing then subtyping, unboxing
        // then widening. There is no widening before boxing, so INT to BOXED_LONG is false while
        // INT to NUMBER is true via Integer.
        if (from.equals(to)) {
            return true;
        }
        // Two primitives are decided by widening alone, so subtyping and boxing are never tried
        // for them.
        if (from.isPrimitive() && to.isPrimitive()) {
            return isPrimitiveWidening(from, to);
        }

        if (isSubtype(from, to)) {
            return true;
        }

        // Boxing first lets a primitive reach a reference target, e.g. INT becomes Integer, which
        // is a subtype of Number.
        if (from.isPrimitive()) {
            if (isSubtype(from.boxed(), to)) {
                return true;
            }
        }

        // Unboxing then widening, e.g. BOXED_INTEGER to LONG via int.
        if (from.isBoxed() && to.isPrimitive()) {
            if (isPrimitiveWidening(from.unboxed(), to)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Built from the Class term without variables, looked up by name and parameter type, and
     * returned raw.
     */
    public static ExecutableTerm getForNameMethod() {
        return ClassTypeTerm.of(Class.class).buildWithVariables(false)
                .getMethod("forName", String.class).raw();
    }

    /** Same as {@link #getAllMembers(ClassTypeTerm)}. */
    public static Set<ExecutableTerm> getMethods(ClassTypeTerm classTypeTerm) {
        return getAllMembers(classTypeTerm);
    }

    /** The name of the class of the type. */
    public static ClassName toClassName(ClassTypeTerm type) {
        return type.getClassName();
    }

    /** The type of the field as a member of the given type. */
    public static Term fieldTypeOf(ClassTypeTerm owner, java.lang.reflect.Field field) {
        return owner.resolve(field.getGenericType());
    }

    /** Same as {@link #fieldTypeOf(ClassTypeTerm, java.lang.reflect.Field)}. */
    public static Term fieldOf(ClassTypeTerm owner, java.lang.reflect.Field field) {
        return fieldTypeOf(owner, field);
    }

    /**
     * Discover the concrete supertype matching Type params if possible.
     *
     * @param superCls the super class
     * @param subType  the current sub type in
     * @return the type term for supertype, or null if the constraints have no solution
     */
    @Nullable
    public static Term resolveSupertype(Class<?> superCls, Term subType) {
        final List<Constraint> constraints =
                new ArrayList<>();

        final Term resolvedSuper;

        {
            final ClassTypeTerm outerType =
                    subType instanceof ClassTypeTerm
                            ? ((ClassTypeTerm) subType).getEnclosingType()
                            : null;
            resolvedSuper =
                (Term) ConcreteTypeTerm.forClass(superCls)
                        .withEnclosing(outerType)
                        .buildWithVariables(true);
        }

        final VariableTypeTerm v = VariableTypeTerm.fresh();
        constraints.add(new SubtypeConstraint(subType, resolvedSuper));
        constraints.add(new EqualityConstraint(v, resolvedSuper));
        for (int i = 0;
             i < superCls.getTypeParameters().length;
             ++i) {
            for (Type bound :
                    superCls.getTypeParameters()[i].getBounds()) {
                constraints.add(new SubtypeConstraint(
                        resolvedSuper.subterms()[i],
                        Term.of(bound)));
            }
        }

        final ConstraintSolver solver = new ConstraintSolver(SolverContext.create());
        solver.addAll(constraints);
        final Optional<Solution> maybeSolution = solver.solve();

        return maybeSolution.map(sol -> sol.apply(v))
                .orElse(null);
    }

    public static Term toRawType(Term type) {
        return (Term) type.accept(RawTypeVisitor.INSTANCE);
    }

    public static final class RawTypeVisitor implements Term.TypeTermVisitor {
        static final RawTypeVisitor INSTANCE =
                new RawTypeVisitor();

        @Override
        public final Object visitWildcardTypeTerm(WildcardTypeTerm term) {
            return term;
        }

        @Override
        public final Object visitVariableTypeTerm(VariableTypeTerm term) {
            return term;
        }

        @Override
        public final Object visitRawTypeTerm(RawTypeTerm term) {
            return term;
        }

        @Override
        public final Object visitClassTypeTerm(ClassTypeTerm term) {
            return (Term) ClassTypeTerm.of(term.getTypeClass()).buildRaw();
        }

        @Override
        public final Object visitArrayTypeTerm(ArrayTypeTerm term) {
            return ((Term) term.subterms()[0].accept(this))
                    .arrayOf();
        }
    }

    /**
     * Collects the executables callable on a class term: the class's own methods from ClassUtils,
     * then accessible superclass and interface members that no collected member overrides.
     * MemberScope.forPackage calls this method again for the superclass and each interface, so the
     * whole supertype graph is walked, without caching, on every call.
     */
    public static Set<ExecutableTerm> getAllMembers(ClassTypeTerm classTypeTerm) {
        // A class term with no superclass, such as an interface, gets an empty scope whose owner
        // is Object.
        final MemberScope subtypeOverlay =
                classTypeTerm.getSuperclass()
                .map(MemberScope.forPackage(classTypeTerm.getTypeClass().getPackage()))
                .orElseGet(MemberScope::empty);

        // One scope per direct interface, each holding that interface's complete member set
        // computed recursively.
        final List<MemberScope> bottomSupertypeOverlay =
                classTypeTerm.getInterfaces()
                .stream()
                .map(MemberScope.forPackage(classTypeTerm.getTypeClass().getPackage()))
                .collect(Collectors.toList());

        final ClassTypeTerm rootType = classTypeTerm;

        // Places each method on the instantiated supertype that declares it, so an executable
        // inherited by an ArrayList over String sees its declaring class with String as the
        // argument.
        final Function<Executable, ClassTypeTerm> functionHolder = executable -> {
            final Optional<Term> declaringClassTerm =
                    findSupertype(classTypeTerm, executable.getDeclaringClass());
            assert declaringClassTerm.isPresent() :
                    "Can't instantiate declaring class type term for method";
            assert declaringClassTerm.get() instanceof ClassTypeTerm
                    : "Declaring type of method should be class";
            return (ClassTypeTerm) declaringClassTerm.get();
        };

        // Each method gets its own type parameters as variable arguments, so generic methods stay
        // uninstantiated in the core set.
        final Set<ExecutableTerm> core =
                ClassUtils
                        .allMethods(rootType.getTypeClass())
                        .stream()
                        .map(method -> functionHolder
                                .apply(method)
                                .forExecutable(method)
                                .withArgList(Arrays.stream(method.getTypeParameters())
                                        .map(VariableTypeTerm::new)
                                        .collect(Collectors.toList()))
                        )
                        .collect(StreamCollectors.toSet());

        // Interfaces have no superclass scope, so only interface members are merged in.
        if (classTypeTerm.getTypeClass().isInterface()) {
            // Non-static members are kept because static interface methods are not inherited. A
            // member is also dropped when a core member overrides it, or when some interface scope
            // outside its declaring hierarchy holds an overriding member. The identity check keeps
            // a member from counting as overriding itself.
            final LinkedHashSet<ExecutableTerm> collectedMethods =
                    new LinkedHashSet<>(core);

            // Non-static interface members not overridden elsewhere
            bottomSupertypeOverlay.stream()
                    .flatMap(MemberScope::accessibleMembers)
                    .filter(m -> !Modifier.isStatic(m.getModifiers()))
                    .filter(m -> core.stream()
                            .noneMatch(c -> !c.getExecutable().equals(m.getExecutable())
                                    && new OverrideChecker(c, m).overrides()))
                    .filter(method -> bottomSupertypeOverlay.stream()
                            .allMatch(scope ->
                                    scope.owner.isAssignableFrom(
                                            method.getDeclaringType().getTypeClass())
                                            || scope.members.stream()
                                            .noneMatch(e ->
                                                    !e.getExecutable().equals(method.getExecutable())
                                                            && new OverrideChecker(e, method).overrides())))
                    .forEach(collectedMethods::add);

            return collectedMethods;
        }


        // Core members come first in the linked set, so they win over inherited duplicates that
        // compare equal.
        final LinkedHashSet<ExecutableTerm> collectedMethods =
                new LinkedHashSet<>(core);

        // Concrete superclass members are kept when accessible from this package and not
        // overridden by a core member.
        subtypeOverlay.accessibleMembers()
                .filter(m -> !Modifier.isAbstract(m.getModifiers()))
                .filter(m -> core.stream()
                        .noneMatch(c -> !c.getExecutable().equals(m.getExecutable())
                                && new OverrideChecker(c, m).overrides()))
                .forEach(collectedMethods::add);

        // Abstract superclass members are also dropped when an unrelated interface scope provides
        // an overriding member, so an interface override can stand in for them.
        subtypeOverlay.accessibleMembers()
                .filter(m -> Modifier.isAbstract(m.getModifiers()))
                .filter(m -> core.stream()
                        .noneMatch(c -> !c.getExecutable().equals(m.getExecutable())
                                && new OverrideChecker(c, m).overrides()))
                .filter(method -> bottomSupertypeOverlay.stream()
                        .allMatch(scope ->
                                scope.owner.isAssignableFrom(
                                        method.getDeclaringType().getTypeClass())
                                || scope.members.stream()
                                .noneMatch(e ->
                                        !e.getExecutable().equals(method.getExecutable())
                                                && new OverrideChecker(e, method).overrides())))
                .forEach(collectedMethods::add);



        // Non-static interface members not overridden by this type or its superclass
        bottomSupertypeOverlay.stream()
                .flatMap(MemberScope::accessibleMembers)
                .filter(m -> !Modifier.isStatic(m.getModifiers()))
                .filter(m -> core.stream()
                        .noneMatch(c -> !c.getExecutable().equals(m.getExecutable())
                                && new OverrideChecker(c, m).overrides()))
                .filter(m -> subtypeOverlay.members.stream()
                        .noneMatch(c -> !c.getExecutable().equals(m.getExecutable())
                                && new OverrideChecker(c, m).overrides()))
                .filter(method -> bottomSupertypeOverlay.stream()
                        .allMatch(scope ->
                                scope.owner.isAssignableFrom(
                                        method.getDeclaringType().getTypeClass())
                                        || scope.members.stream()
                                        .noneMatch(e ->
                                                !e.getExecutable().equals(method.getExecutable())
                                                        && new OverrideChecker(e, method).overrides())))
                .forEach(collectedMethods::add);

        // Result order is core members, concrete superclass members, abstract superclass members,
        // then interface members; duplicates collapse under ExecutableTerm equality.
        return collectedMethods;
    }

    /**
     * Check whether the primitive class {@code from} can be widened to {@code to}.
     */
    @VisibleForTesting
    private static boolean isPrimitiveWideningClass(Class<?> from, Class<?> to) {
        return PRIMITIVE_WIDENING_TARGETS.getOrDefault(from,
                Collections.emptyList()).contains(to);
    }

    /**
     * Check whether the executable is applicable to the given argument types.
     *
     * <p>Closed argument and parameter types are checked directly, taking boxing
     * into account; all others are checked by solving constraints. Absent
     * argument types are not checked.</p>
     */
    @VisibleForTesting
    private static boolean isApplicable(ExecutableTerm executable, List<Term> parameterTypes, List<Optional<Term>> argTypes) {
        // Parameter and argument lists are indexed in parallel, so their lengths must match;
        // varargs callers expand the parameter list first.
        assert parameterTypes.size() == argTypes.size() :
                "Parameter and argument type vectors must have the same size";

        final ConstraintSolver solver =
                new ConstraintSolver(SolverContext.create());

        final Solution substitution =
                new Solution();

        final boolean inference =
                executable.getTypeArguments()
                        .stream()
                        .anyMatch(arg -> !arg.freeVariables().isEmpty());


        if (inference) {
            for (TypeVariable typeVariable : executable.getExecutable().getTypeParameters()) {
                substitution.put(typeVariable, VariableTypeTerm.fresh());
            }
        }

        for (int i = 0; i < parameterTypes.size(); ++i) {
            final Term typeTerm = parameterTypes.get(i);
            final Optional<Term> argType = argTypes.get(i);
            // An absent argument type matches any parameter and adds no constraint.
            if (!argType.isPresent()) {
                continue;
            }

            final Term resolvedArgType = argType.get();

            // Both types are closed, so they can be compared directly
            if (resolvedArgType.freeVariables().isEmpty()
                    && typeTerm.freeVariables().isEmpty()) {

                // Closed pairs are compared without the solver, the first mismatch returning false
                // before any constraint is solved.
                final Term concreteArgType = toConcreteTerm(resolvedArgType);
                final Term concreteParameterType = toConcreteTerm(typeTerm);

                assert (concreteArgType.findClass().isPresent()) :
                        "Loose compatibility requires a concrete source type term";
                assert (concreteParameterType.findClass().isPresent()) :
                        "Loose compatibility requires a concrete target type term";

                // A primitive parameter accepts the unboxed argument through widening, e.g.
                // Integer to long; a reference parameter accepts the boxed argument through
                // subtyping, e.g. int to Number via Integer.
                final boolean primitiveWidening =
                        concreteParameterType.isPrimitive()
                                ? isPrimitiveWideningClass((Class<?>) concreteArgType.unboxed().findClass().get(),
                                (Class<?>) concreteParameterType.findClass().get())
                                : isSubtype(concreteArgType.boxed(), concreteParameterType);
                if (!primitiveWidening) {
                    return false;
                }
                continue;
            }

            // Open pairs become constraints: a primitive argument is constrained through its box,
            // e.g. an int argument for a parameter T gives Integer as a subtype of T.
            Term variableBoundType = resolvedArgType;

            // Primitive arguments are constrained through their boxed type
            if (variableBoundType.isPrimitive()) {
                variableBoundType = variableBoundType.boxed();
            }

            // A primitive parameter must equal the argument's box exactly, so no widening is
            // allowed when the solver is involved.
            if (typeTerm.isPrimitive()) {
                solver.add(new EqualityConstraint(variableBoundType, typeTerm.boxed()));
            } else {
                solver.add(new SubtypeConstraint(variableBoundType, typeTerm));
            }
        }

        // All collected constraints are solved together, so a variable shared by several
        // parameters must satisfy every argument at once.
        return solver.solve()
                .isPresent();
    }

    /**
     * Three phases filter the same candidates: matching arity with agreeing primitiveness,
     * matching arity with boxing allowed, then varargs expansion. The flag is true exactly when
     * the varargs phase ran, even if it found nothing.
     */
    public static Pair<List<ExecutableTerm>, Boolean> resolveOverload(
            ClassTypeTerm subtype, String name, List<Optional<Term>> arguments) {
        final List<ExecutableTerm> candidates;
        // Constructors are looked up by this name among the non-private declared constructors,
        // each carrying its own type parameters as variables.
        if ("<init>".equals(name)) {
            final Class<?> cls = subtype.getTypeClass();
            candidates = ClassUtils.getDeclaredConstructors(cls)
                    .stream()
                    .filter(method -> !Modifier.isPrivate(method.getModifiers()))
                    .map(constructor -> subtype.forExecutable(constructor)
                            .withArgList(Arrays.stream(constructor.getTypeParameters())
                                    .map(VariableTypeTerm::new)
                                    .collect(Collectors.toList())))
                    .collect(Collectors.toList());
        } else {
            // Methods come from getAllMembers, so inherited and interface members are candidates
            // as well.
            candidates =
                    getAllMembers(subtype)
                            .stream()
                            .filter(e -> e.getName().equals(name))
                            .collect(Collectors.toList());
        }

        // Each phase re-filters the full candidate list rather than the previous phase's result.
        Function<Predicate<ExecutableTerm>, List<ExecutableTerm>> filter =
                predicate ->
                        candidates.stream()
                                .filter(predicate)
                                .collect(Collectors.toList());

        List<ExecutableTerm> result =
                filter.apply(method -> {
                    final Term[] parameters =
                            method.getParameterTypes();
                    // Arity must match exactly in the first phase; varargs only enter in the
                    // third.
                    if (parameters.length != arguments.size()) {
                        return false;
                    }
                    for (int i = 0; i < parameters.length; i++) {
                        // An absent argument counts as Object, a reference, so it rejects
                        // primitive parameters in this phase; exclusive or is true when exactly
                        // one side is primitive.
                        if (arguments.get(i).orElse(OBJECT).isPrimitive()
                                ^ parameters[i].isPrimitive()) {

                            // In this first pass argument and parameter must agree on being primitive

                            return false;
                        }
                    }
                    return isApplicable(method, Arrays.asList(
                            parameters), arguments);
                });
        if (result.isEmpty()) {
            // Dropping the primitiveness check lets isApplicable accept boxing and unboxing.
            result = filter.apply(method -> {
                final Term[] parameters = method.getParameterTypes();
                if (parameters.length != arguments.size()) {
                    return false;
                }
                return isApplicable(method, Arrays.asList(parameters), arguments);
            });
        }
        if (result.isEmpty()) {
            result = filter.apply(method -> {
                // Only varargs executables qualify, and they need at least every fixed parameter
                // supplied.
                if (!method.getExecutable().isVarArgs()) {
                    return false;
                }
                final Term[] parameters = method.getParameterTypes();
                // The trailing array parameter may take zero arguments, so one fewer argument than
                // parameters is still allowed.
                if (parameters.length - 1 > arguments.size()) {
                    return false;
                }
                final List<Term> parametersList =
                        new ArrayList<>(Arrays.asList(parameters));
                // The array parameter is replaced by its component repeated for each remaining
                // argument; e.g. a String and an int array given three arguments become String,
                // int, int.
                Term varArgType = parametersList.remove(parameters.length - 1);
                assert varArgType instanceof ArrayTypeTerm :
                        "varargs methods need to have an array as last parameter type";
                varArgType = ((ArrayTypeTerm) varArgType).getComponentType();
                for (int i = parametersList.size(); i < arguments.size(); ++i) {
                    parametersList.add(varArgType);
                }
                return isApplicable(method, parametersList, arguments);
            });
            // The varargs result is returned with the flag set, empty or not.
            return Pair.of(result, true);
        }
        return Pair.of(result, false);
    }

    /**
     * Replaces the arguments of the chosen class variables by their erasure and keeps all other
     * arguments, rebuilding from a fresh variable form of the class; when none of the chosen
     * variables is bound in the term, the original instance is returned.
     */
    public static ClassTypeTerm bindTypeVariables(
            ClassTypeTerm originTerm,
            Set<TypeVariable<?>> bindVariables) {
        // Only variables present in the term's substitution are kept, each erased non-recursively;
        // on duplicate keys the first value wins.
        final Map<TypeVariable<?>, Term> bound =
                bindVariables.stream()
                        .filter(var -> originTerm.getSubstitution().asMap().containsKey(var))
                        .collect(StreamCollectors.toMap(
                                Function.identity(),
                                var -> erase(originTerm.getSubstitution().asMap().get(var)),
                                (first, second) -> first));
        if (bound.size() > 0) {
            // The class rebuilt with its own variables gives a term whose arguments can be
            // replaced wholesale through a solution.
            final Term baseTerm =
                    (Term) ConcreteTypeTerm.forClass(originTerm.getTypeClass()).buildWithVariables(true);
            assert baseTerm instanceof ClassTypeTerm :
                    "expected ClassTypeTerm, but " + baseTerm;

            ClassTypeTerm classTypeTerm = (ClassTypeTerm) baseTerm;

            // Maps each declared variable to the variable term in the rebuilt class; the get
            // assumes every argument there is a variable.
            final Map<TypeVariable<?>, TypeVariable<?>> variableMapping =
                    classTypeTerm.getSubstitution()
                            .asMap()
                            .entrySet()
                            .stream()
                            .collect(StreamCollectors.toMap(
                                    Map.Entry::getKey,
                                    e -> (TypeVariable<?>) e.getValue().asTypeVariable().get()
                            ));

            // Every variable from the original substitution receives either its erased or its
            // original argument, keyed by the rebuilt term's variables.
            Solution solution = new Solution();
            for (Map.Entry<TypeVariable<?>, Term> typeVariableTermEntry :
                    originTerm.getSubstitution().asMap().entrySet()) {
                if (bound.containsKey(typeVariableTermEntry.getKey())) {
                    solution.put(
                            variableMapping.get(typeVariableTermEntry.getKey()),
                            bound.get(typeVariableTermEntry.getKey()));
                } else {
                    solution.put(
                            variableMapping.get(typeVariableTermEntry.getKey()),
                            originTerm.getSubstitution().asMap().get(typeVariableTermEntry.getKey()));
                }
            }
            // Applying the solution to the fresh form yields the class with the mixed arguments.
            Term resolvedTerm = solution.apply(classTypeTerm);
            assert resolvedTerm instanceof ClassTypeTerm :
                    "expected ClassTypeTerm, but " + resolvedTerm;
            return (ClassTypeTerm) resolvedTerm;
        }

        return originTerm;
    }

    /**
     * Visitor finding the supertype of a term that has the given target class.
     * */
    final static class SupertypeFinder
            implements Term.TypeTermVisitor {

        /**
         * Fixed per instance; the array case creates a new finder for the component class instead
         * of changing this one.
         */
        private final Class<?> targetClass;

        SupertypeFinder(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        /**
         * Maps each variable used as the supertype's argument to a wildcard bounded above by the
         * declared bounds of the supertype's parameter at the same position. E.g. a Box over E
         * implementing Comparable over E maps E to a wildcard extending Object, the bound of
         * Comparable's parameter.
         */
        private static Solution buildSubstitution(ClassTypeTerm supertype) {
            assert Arrays.stream(supertype.subterms()).map(Term::asTypeVariable)
                    .allMatch(Optional::isPresent) :
                    "Supertype " + supertype + " not in expected format";
            try {
                return Solution.of(
                        Arrays.stream(supertype.subterms())
                                .map(Term::asTypeVariable)
                                .map(variable -> variable.orElseThrow(AssertionError::new))
                                .toArray(TypeVariable[]::new),
                        Arrays.stream(supertype.getTypeClass().getTypeParameters())
                                .map((Function<TypeVariable, WildcardTypeTerm>) var -> {
                                    try {
                                        // Bound and cycle errors are turned into AssertionError,
                                        // which is thrown directly and so is not disabled along
                                        // with assertions.
                                        return WildcardTypeTerm.withUpperBounds(
                                                Term.parseAll(Arrays.asList(var.getBounds())));
                                    } catch (BoundParseException ex) {
                                        throw new AssertionError("Can't parse bounds of " + var,
                                                ex);
                                    }
                                }).toArray(Term[]::new));
            } catch (CyclicSubstitutionException e) {
                throw new AssertionError("Cyclic substitution when building supertype", e);
            }
        }

        @Override
        public final Object visitWildcardTypeTerm(WildcardTypeTerm term) {
            // Only class and array terms have a supertype walk; the other three kinds throw, which
            // is why findSupertype filters on findClass first.
            throw new UnsupportedOperationException(
                    "Can't find supertype for wildcard"
            );
        }

        @Override
        public final Object visitVariableTypeTerm(VariableTypeTerm term) {
            throw new UnsupportedOperationException(
                    "Can't find supertype for type variable"
            );
        }

        @Override
        public final Object visitRawTypeTerm(RawTypeTerm term) {
            throw new UnsupportedOperationException(
                    "Can't find supertype for raw type"
            );
        }

        @Override
        public final Object visitClassTypeTerm(ClassTypeTerm term) {
            // findSupertype has already checked this reflectively; direct callers of the visitor
            // rely on the assertion.
            assert targetClass.isAssignableFrom(term.getTypeClass()) :
                    "Can't assign " + term.getTypeClass() + " to " + targetClass;

            // Interfaces have no reflective superclass, so the walk could never reach Object from
            // them; the constant is returned straight away.
            if (targetClass.equals(Object.class)) {
                return OBJECT;
            }

            // Because every chosen step keeps the target assignable from it, the loop stops
            // exactly when the current class equals the target.
            ClassTypeTerm currentTerm = term;
            // Walk up the direct supertypes until the target class is reached
            while (!currentTerm.getTypeClass()
                    .isAssignableFrom(targetClass)) {

                // Candidates are the superclass, then the interfaces in declaration order, then
                // the enclosing type; the first class term whose class is still assignable to the
                // target is chosen.
                final Optional<ClassTypeTerm> simpleSupertype =
                        Stream.concat(
                                Stream.concat(
                                        StreamUtils.ofNullable(
                                                currentTerm.getTypeClass()
                                                        .getAnnotatedSuperclass()),
                                        Arrays.stream(currentTerm.getTypeClass()
                                                .getAnnotatedInterfaces())
                                ).map(bound -> {
                                    try {
                                        return Term.parse(bound.getType());
                                    } catch (BoundParseException ex) {
                                        throw new AssertionError("Can't parse " + bound, ex);
                                    }
                                }),
                                StreamUtils.ofNullable(currentTerm.getEnclosingType())
                        ).filter(ClassTypeTerm.class::isInstance)
                                .map(ClassTypeTerm.class::cast)
                                .filter(bound ->
                                        targetClass.isAssignableFrom(
                                                bound.getTypeClass())
                                ).findFirst();

                // No candidate means the reflective walk lost the path, which cannot be recovered,
                // so it fails hard.
                if (!simpleSupertype.isPresent()) {
                    throw new AssertionError("Stuck on path from " + term + " to " + targetClass
                            + " via " + currentTerm);
                }

                // If the current term holds variables and the supertype holds only variables,
                // substitute the supertype's variables by wildcards of their declared bounds
                final Solution substitution;
                // When the current term holds variables and the supertype's arguments are all
                // variables, those arguments are widened to bounded wildcards instead of bound
                // through the current term.
                if (Arrays.stream(currentTerm.subterms())
                        .anyMatch(VariableTypeTerm.class::isInstance)
                        && Arrays.stream(simpleSupertype.get().subterms())
                        .allMatch(VariableTypeTerm.class::isInstance)) {
                    substitution = buildSubstitution(simpleSupertype.get());
                } else {
                    // Otherwise the current term's own argument binding is carried up into the
                    // supertype.
                    substitution = Solution.forTerm(currentTerm);
                }

                // The parsed supertype uses the current class's declared variables, and the
                // substitution instantiates them.
                currentTerm = (ClassTypeTerm) substitution.apply(simpleSupertype.get());

                // A supertype still holding variable arguments after substitution is replaced by
                // its raw form, and the walk continues from there.
                if (Solution.forTerm(currentTerm).asMap().values()
                        .stream()
                        .anyMatch(term1 -> term1 instanceof VariableTypeTerm)) {
                    currentTerm = ClassTypeTerm.of(currentTerm.getTypeClass()).buildRaw();
                }
            }

            return currentTerm;
        }

        @Override
        public final Object visitArrayTypeTerm(ArrayTypeTerm term) {
            final ArrayTypeTerm type = term;

            // An array target walks the components instead, e.g. a String array to a CharSequence
            // array via String to CharSequence.
            if (targetClass.isArray()) {
                return ((Term) type.subterms()[0].accept(new SupertypeFinder(targetClass.getComponentType())))
                    .arrayOf();
            }

            // Non-array targets of an array are types every array is assignable to, such as
            // Object, Serializable or Cloneable.
            assert type.findClass().isPresent() &&
                    targetClass.isAssignableFrom(type.findClass().get()) :
                    "Can't assign array to " + targetClass;

            if (targetClass.getTypeParameters().length != 0) {
                assert false :
                        "Arrays don't have generic supertypes";
            }

            // The target class is returned with its own variables; no argument information comes
            // from the array.
            return (Term) ConcreteTypeTerm.forClass(targetClass).buildWithVariables(true);
        }
    }

    /**
     * Members inherited through one supertype, plus whether that supertype shares the package of
     * the class being examined, which decides package-private visibility.
     */
    private static final class MemberScope {

        /**
         * Only read by accessibleMembers.
         */
        private boolean samePackage;
        final Set<ExecutableTerm> members;
        final Class<?> owner;

        private MemberScope(boolean samePackage, Set<ExecutableTerm> members, Class<?> clazz) {
            this.samePackage = samePackage;
            this.members = members;
            this.owner = clazz;
        }

        /**
         * An empty member set makes every filter over this scope vacuous.
         */
        public static MemberScope empty() {
            return new MemberScope(false,
                    Collections.emptySet(), Object.class);
        }

        /**
         * Curried so it can be passed to Optional.map and Stream.map; each call computes the
         * supertype's full member set.
         */
        public static Function<ClassTypeTerm, MemberScope> forPackage(Package samePackage) {
            return classTypeTerm -> {
                return new MemberScope(
                        classTypeTerm.getTypeClass()
                                .getPackage()
                                .equals(samePackage),
                        getAllMembers(classTypeTerm),
                        classTypeTerm.getTypeClass());
            };
        }

        /**
         * Private members are never visible; package-private ones only within the same package,
         * e.g. a protected member of another package is kept and a package-private one dropped.
         */
        final Stream<ExecutableTerm> accessibleMembers() {
            return members.stream()
                    .filter(m -> {
                        final int modifiers = m.getModifiers();
                        return !Modifier.isPrivate(modifiers)
                                && (samePackage || Modifier.isProtected(modifiers)
                                || Modifier.isPublic(modifiers));
                    });
        }

        @Override
        public final String toString() {
            return String.format("%s (%s package): %s", owner,
                    samePackage ? "same" : "other", members);
        }
    }

    /**
     * Decides whether the first executable overrides the second by name, type-parameter count and
     * parameter types; return types and declaring classes are not compared.
     */
    final static class OverrideChecker {
        private final boolean compatible;
        @Nullable
        private final Solution substitution;
        private final Term[] firstParams;
        private final Term[] secondParams;

        OverrideChecker(ExecutableTerm first, ExecutableTerm second) {
            firstParams = first.getParameterTypes();
            secondParams = second.getParameterTypes();

            TypeVariable<?>[] firstVars =
                    first.getExecutable().getTypeParameters();
            TypeVariable<?>[] secondVars =
                    second.getExecutable()
                            .getTypeParameters();

            // Different names or type-parameter counts rule out overriding, and no substitution is
            // built then.
            compatible =
                    first.getName().equals(second.getName()) &&
                            firstVars.length == secondVars.length;

            if (compatible) {
                substitution = new Solution();

                // Renames the second's method type variables to the first's by position, so
                // generic methods over T and over U with parameter lists T and U compare equal.
                for (int i = 0; i < firstVars.length; ++i) {
                    substitution.put(secondVars[i],
                            new VariableTypeTerm(firstVars[i]));
                }
            } else {
                substitution = null;
            }
        }

        /**
         * Requires equal length and pairwise equal terms after renaming; the substitution is
         * non-null here because overrides checks compatible first.
         */
        private boolean paramsMatch(Term[] as, Term[] matchAgainst) {
            return Arrays.equals(as,
                    Arrays.stream(matchAgainst)
                            .map(substitution::apply)
                            .toArray(Term[]::new));

        }

        /**
         * A second comparison against the raw forms of the second's parameters lets a first taking
         * a raw List match a second taking a List over String.
         */
        final boolean overrides() {
            return compatible && (paramsMatch(firstParams, secondParams)
                    || paramsMatch(firstParams, Arrays.stream(secondParams)
                    .map(TypeTerms::toRawType)
                    .toArray(Term[]::new))
            );
        }
    }

    /** The type with its free type variables erased, as candidates are looked up for it. */
    public static Term normalize(final TypeTerm type) {
        // Closed terms pass through unchanged; any term with free variables is erased at every
        // level. The cast assumes TypeTerm implementations are Terms.
        final Term term = (Term) type;
        return term.freeVariables().isEmpty() ? term : eraseRecursively(term);
    }

    /** Whether the type is the wrapper class of a primitive type. */
    public static boolean isWrapperType(final Term type) {
        return type.isBoxed();
    }

    /** The type as a class type. */
    public static ClassTypeTerm asClassType(final Term type) {
        // The cast is unchecked beyond the language's ClassCastException for non-class terms.
        return (ClassTypeTerm) type;
    }

    /** The class of the type. */
    public static Class<?> toJavaType(final Term type) {
        return type.getJavaClass();
    }
}
