package com.zalviren.tir.term.executable;

import com.zalviren.tir.types.signature.model.ClassTypeExpr;
import com.zalviren.tir.model.code.methods.TirMethodInfo;
import com.zalviren.tir.terms.model.nodes.ClassTerm;
import com.zalviren.tir.reflection.model.elements.ConstructorTirMethod;
import com.zalviren.tir.types.model.jvm.MatcherType;
import com.zalviren.tir.type.model.java.JavaClassType;
import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.model.code.classes.ClassModel;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.SolverContext;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.model.kinds.NamedType;
import com.zalviren.tir.types.model.jvm.ClassTypeModel;
import com.zalviren.tir.types.models.core.ReferenceTypeModel;

/**
 * A class or interface with its type arguments, and for an inner class the type of its enclosing
 * instance. A generic class without arguments is the raw type.
 */
public class ClassTypeTerm extends ConcreteTypeTerm implements ReferenceTypeModel, ClassTypeModel, NamedType, ClassModel,
    TirMethod, JavaClassType, MatcherType, ConstructorTirMethod, ClassTerm, TirMethodInfo, ClassTypeExpr {

  static final ClassTypeTerm OBJECT = new ClassTypeTerm(Object.class, new Term[0], null);

  private final Class<?> typeClass;
  private final Term[] arguments;
  @Nullable private final ClassTypeTerm enclosing;

  ClassTypeTerm(final Class<?> typeClass, final Term[] arguments,
      @Nullable final ClassTypeTerm enclosing) {
    assert !typeClass.isArray() : "Arrays are ArrayTypeTerms: " + typeClass;
    assert arguments.length == 0 || arguments.length == typeClass.getTypeParameters().length
        : "Wrong number of type arguments for " + typeClass + ": " + Arrays.toString(arguments);
    this.typeClass = typeClass;
    this.arguments = arguments;
    this.enclosing = enclosing;
  }

  /** The class with the given type arguments, all of them type terms. */
  public ClassTypeTerm(final Class<?> typeClass, final TypeModel[] arguments) {
    this(typeClass, Arrays.stream(arguments).map(Term.class::cast).toArray(Term[]::new), null);
  }

  /** Starts building the term of a class. */
  public static Builder of(final Class<?> cls) {
    return new Builder(cls);
  }

  @Override
  public <R> R accept(final TypeTermVisitor<R> visitor) {
    return visitor.visitClassTypeTerm(this);
  }

  @Override
  public Class<?> getTypeClass() {
    return typeClass;
  }

  /** Same as {@link #getTypeArguments()}. */
  public Term[] getTypeArgumentTerms() {
    return getTypeArguments();
  }

  /** The same class, in the same enclosing type, with the type arguments. */
  public ClassTypeTerm withTypeArguments(final Term[] typeArguments) {
    return new ClassTypeTerm(typeClass, typeArguments, enclosing);
  }

  /** What the declaration of the class says about its type parameters. */
  public GenericInfo getGenericInfo() {
    return new GenericInfo(typeClass);
  }

  /** The type parameters a class declares. */
  public static final class GenericInfo {

    private final Class<?> declaration;

    GenericInfo(final Class<?> declaration) {
      this.declaration = declaration;
    }

    /** The type variables of the class, by name, in declaration order. */
    public java.util.Map<String, TypeVariable<?>> getTypeVariables() {
      final java.util.Map<String, TypeVariable<?>> variables = new java.util.LinkedHashMap<>();
      for (final TypeVariable<?> variable : declaration.getTypeParameters()) {
        variables.put(variable.getName(), variable);
      }
      return variables;
    }
  }

  @Override
  public Term[] getTypeArguments() {
    return arguments.clone();
  }

  @Override
  public Term[] subterms() {
    return arguments.clone();
  }

  @Override
  public boolean isGeneric() {
    return typeClass.getTypeParameters().length > 0;
  }

  @Override
  public ClassName getQualifiedName() {
    return getClassName();
  }

  /** The binary name of the class. */
  @Override
  public String name() {
    return typeClass.getName();
  }

  @Override
  public Class<?> modelledClass() {
    return typeClass;
  }

  public ClassName className() {
    return getClassName();
  }

  /** Whether this is a generic class used without type arguments. */
  public boolean isRaw() {
    return isGeneric() && arguments.length == 0;
  }

  /** The type of the enclosing instance of an inner class, null if there is none. */
  @Nullable
  public ClassTypeTerm getEnclosingType() {
    return enclosing;
  }

  @Override
  void collectVariables(final Set<TypeVariable<?>> variables) {
    if (enclosing != null) {
      enclosing.collectVariables(variables);
    }
    super.collectVariables(variables);
  }

  @Override
  public ClassTypeTerm checkClosed(final String format) {
    super.checkClosed(format);
    return this;
  }

  /**
   * The binding of the type variables of this class, and of its enclosing classes, to the
   * arguments of this term. Empty for a raw term.
   */
  public Solution getSubstitution() {
    final Solution solution = new Solution();
    if (enclosing != null) {
      solution.merge(enclosing.getSubstitution());
    }
    final TypeVariable<?>[] parameters = typeClass.getTypeParameters();
    for (int i = 0; i < arguments.length; i++) {
      solution.put(parameters[i], arguments[i]);
    }
    return solution;
  }

  /** The direct superclass with this term's arguments substituted; empty for Object, interfaces. */
  @Override
  public Optional<ClassTypeTerm> getSuperclass() {
    final Type superclass = typeClass.getGenericSuperclass();
    return superclass == null ? Optional.empty() : Optional.of(supertype(superclass));
  }

  /** The direct superinterfaces with this term's arguments substituted. */
  public List<ClassTypeTerm> getInterfaces() {
    return Arrays.stream(typeClass.getGenericInterfaces())
        .map(this::supertype)
        .collect(Collectors.toList());
  }

  private ClassTypeTerm supertype(final Type type) {
    final ClassTypeTerm declared = (ClassTypeTerm) Term.of(type);
    // The supertypes of a raw type are raw.
    if (isRaw()) {
      return of(declared.getTypeClass()).buildRaw();
    }
    return (ClassTypeTerm) getSubstitution().apply(declared);
  }

  /** The supertype of this term whose class is {@code target}; empty if there is none. */
  public Optional<ClassTypeTerm> findSupertype(final Class<?> target) {
    if (!target.isAssignableFrom(typeClass)) {
      return Optional.empty();
    }
    final Deque<ClassTypeTerm> pending = new ArrayDeque<>();
    pending.add(this);
    while (!pending.isEmpty()) {
      final ClassTypeTerm current = pending.poll();
      if (current.typeClass.equals(target)) {
        return Optional.of(current);
      }
      Stream.concat(current.getSuperclass().map(Stream::of).orElseGet(Stream::empty),
              current.getInterfaces().stream())
          .filter(supertype -> target.isAssignableFrom(supertype.typeClass))
          .forEach(pending::add);
    }
    // An interface has Object as supertype without declaring it.
    return Optional.of(OBJECT).filter(object -> target.equals(Object.class));
  }

  /**
   * The type of the named field as a member of this type, found in the class or its supertypes.
   *
   * @throws IllegalArgumentException if no such field exists
   */
  public Term fieldType(final String fieldName) {
    for (Class<?> cls = typeClass; cls != null; cls = cls.getSuperclass()) {
      for (final java.lang.reflect.Field field : cls.getDeclaredFields()) {
        if (field.getName().equals(fieldName)) {
          final Term declared = Term.of(field.getGenericType());
          return findSupertype(cls).map(owner -> owner.getSubstitution().apply(declared))
              .orElse(declared);
        }
      }
    }
    throw new IllegalArgumentException("No field " + fieldName + " in " + this);
  }

  /** The executable of this class, to be instantiated by the builder. */
  public ExecutableTerm.Builder forExecutable(final Executable executable) {
    assert executable.getDeclaringClass().isAssignableFrom(typeClass)
        : executable + " is no member of " + this;
    return new ExecutableTerm.Builder(this, executable);
  }

  /** The public method with the given name and parameter classes. */
  public ExecutableTerm.Builder getMethod(final String name, final Class<?>... parameterTypes) {
    try {
      return forExecutable(typeClass.getMethod(name, parameterTypes));
    } catch (final NoSuchMethodException e) {
      throw new IllegalArgumentException("No method " + name + " in " + typeClass.getName(), e);
    }
  }

  // The names the fuzz engine gives these operations.

  /** The package of the class. */
  public String getPackageName() {
    return getClassName().getPackageName();
  }

  /** Same as {@link #getPackageName()}. */
  public String packageName() {
    return getPackageName();
  }

  /** Same as {@link #forExecutable(Executable)}. */
  public ExecutableTerm.Builder memberFor(final Executable executable) {
    return forExecutable(executable);
  }

  /**
   * The subclass as a subtype of this type: with the type arguments that make it one, such as
   * {@code ArrayList<String>} for {@code ArrayList} under {@code List<String>}; null if the class
   * is no subtype of this type.
   */
  @Nullable
  public ClassTypeTerm specialize(final Class<?> subclass) {
    final ClassTypeTerm generic = ClassTypeTerm.of(subclass).buildWithVariables(true);
    return new ConstraintSolver(SolverContext.create())
        .add(new SubtypeConstraint(generic, this))
        .solve()
        .map(solution -> (ClassTypeTerm) solution.apply(generic))
        .orElse(null);
  }

  @Override
  public ClassTypeTerm getClassInfo() {
    return this;
  }

  @Override
  public String accessScope() {
    return getClassName().getPackageName();
  }

  @Override
  public Class<?> declaredClass() {
    return typeClass;
  }

  @Override
  public Class<?> resolveClass() {
    return typeClass;
  }

  @Override
  public ClassTypeTerm enclosingType() {
    return enclosing;
  }

  /** The type as its class's members see it: with this type's arguments for its variables. */
  @Override
  public Term resolve(final Type type) {
    return getSubstitution().apply(of(type));
  }

  @Override
  public Term[] getFieldTypes() {
    return Arrays.stream(typeClass.getDeclaredFields())
        .map(field -> resolve(field.getGenericType()))
        .toArray(Term[]::new);
  }

  @Override
  public ClassTypeTerm getSupertype(final Class<?> supertype) {
    return findSupertype(supertype).orElse(null);
  }

  @Override
  public Term[] getSuperTypes() {
    return Stream.concat(
            Stream.of(typeClass.getGenericSuperclass()).filter(Objects::nonNull),
            Arrays.stream(typeClass.getGenericInterfaces()))
        .map(this::resolve)
        .toArray(Term[]::new);
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ClassTypeTerm)) {
      return false;
    }
    final ClassTypeTerm that = (ClassTypeTerm) other;
    return typeClass.equals(that.typeClass)
        && Arrays.equals(arguments, that.arguments)
        && Objects.equals(enclosing, that.enclosing);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeClass, Arrays.hashCode(arguments), enclosing);
  }

  @Override
  public String toString() {
    final String name = enclosing == null
        ? typeClass.getTypeName()
        : enclosing + "." + typeClass.getSimpleName();
    if (arguments.length == 0) {
      return name;
    }
    return name + Arrays.stream(arguments).map(Object::toString)
        .collect(Collectors.joining(", ", "<", ">"));
  }

  /** Builds the term of a class. */
  public static final class Builder extends ConcreteTypeTerm.Builder {

    Builder(final Class<?> cls) {
      super(cls);
      assert !cls.isArray() : "Arrays are built by ConcreteTypeTerm.of: " + cls;
    }

    @Override
    public Builder withEnclosing(final ClassTypeTerm enclosingType) {
      super.withEnclosing(enclosingType);
      return this;
    }

    @Override
    public ClassTypeTerm build() {
      return (ClassTypeTerm) super.build();
    }

    @Override
    public ClassTypeTerm buildWithVariables(final boolean fresh) {
      return (ClassTypeTerm) super.buildWithVariables(fresh);
    }

    /** Same as {@link #buildWithVariables(boolean)}: the generic class with variables as arguments. */
    public ClassTypeTerm asGeneric(final boolean fresh) {
      return buildWithVariables(fresh);
    }

    @Override
    public ClassTypeTerm buildWithArguments(final Term... arguments) {
      return (ClassTypeTerm) super.buildWithArguments(arguments);
    }

    /** Same as {@link #buildWithArguments(Term...)}, for type arguments known by any name. */
    public ClassTypeTerm withArguments(final TypeModel... arguments) {
      return buildWithArguments(Arrays.stream(arguments).map(Term.class::cast).toArray(Term[]::new));
    }

    @Override
    public ClassTypeTerm toTerm() {
      return build();
    }

    @Override
    public ClassTypeTerm buildRaw() {
      return (ClassTypeTerm) super.buildRaw();
    }
  }

  /** The internal name of the class, such as {@code java/lang/String}. */
  @Override
  public String getDescriptor() {
    return getInternalName();
  }

  @Override
  public Class<?> getOwnerClass() {
    return getJavaClass();
  }

  /** Same as {@link #accessScope()}. */
  public String getScope() {
    return accessScope();
  }
}
