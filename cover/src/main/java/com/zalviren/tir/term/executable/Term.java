package com.zalviren.tir.term.executable;

import com.zalviren.tir.model.type.node.TypeNode;
import com.zalviren.tir.types.wrap.model.TirClass;
import com.zalviren.tir.types.model.elements.ObjectType;
import com.zalviren.tir.model.jvm.reflect.ClassTypeFactory;
import com.zalviren.tir.types.model.nodes.CollectionType;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.tir.model.ClassDescriptor;
import com.zalviren.tir.model.LoadedType;
import com.zalviren.tir.model.type.node.ConcreteType;
import com.zalviren.tir.model.type.node.TypeElement;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeDeclaration;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.types.signature.model.TypeExpr;
import com.zalviren.tir.types.terms.model.TypeTerm;
import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.type.TypeArgument;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

/**
 * A Java type as a term: a class with its type arguments, an array, a type variable, a wildcard
 * or the raw placeholder. Terms are immutable, compare by value and are built from reflection.
 */
public abstract class Term implements TypeModel, TypeInfo, TypeRef, TypeArgument, TypeFactory, TirType,
    JavaType, TypeElement, ConcreteType, LoadedType, TypeDeclaration, ClassDescriptor, TypeReference,
    TypeExpr, TypeTerm, CollectionType, ClassTypeFactory, ObjectType, TirClass, TypeNode {

  /** Visits the five kinds of term. */
  public interface TypeTermVisitor<R> {
    R visitClassTypeTerm(ClassTypeTerm term);

    R visitArrayTypeTerm(ArrayTypeTerm term);

    R visitVariableTypeTerm(VariableTypeTerm term);

    R visitWildcardTypeTerm(WildcardTypeTerm term);

    R visitRawTypeTerm(RawTypeTerm term);
  }

  Term() {
  }

  public abstract <R> R accept(TypeTermVisitor<R> visitor);

  /** The class of this term, empty for variables, wildcards and the raw placeholder. */
  public Optional<Class<?>> findClass() {
    return Optional.empty();
  }

  /** The direct subterms: the type arguments of a class, the component of an array. */
  public Term[] subterms() {
    return new Term[0];
  }

  /** The type arguments of a class term; other terms have none. */
  public Term[] getTypeArguments() {
    return new Term[0];
  }

  public boolean isPrimitive() {
    return findClass().filter(Class::isPrimitive).isPresent();
  }

  public boolean isArray() {
    return false;
  }

  public boolean isEnum() {
    return findClass().filter(Class::isEnum).isPresent();
  }

  /** Whether this is the class of a boxed primitive, such as {@code Integer}. */
  public boolean isBoxed() {
    return findClass().filter(c -> ConcreteTypeTerm.unbox(c) != c).isPresent();
  }

  public boolean isGeneric() {
    return false;
  }

  /** The boxed term of a primitive; any other term is returned as it is. */
  public Term boxed() {
    return isPrimitive() ? ClassTypeTerm.of(ConcreteTypeTerm.box(findClass().get())).build() : this;
  }

  /** The primitive term of a boxed class; any other term is returned as it is. */
  public Term unboxed() {
    return isBoxed() ? ClassTypeTerm.of(ConcreteTypeTerm.unbox(findClass().get())).build() : this;
  }

  public ArrayTypeTerm arrayOf() {
    return new ArrayTypeTerm(this);
  }

  public Optional<TypeVariable<?>> asTypeVariable() {
    return Optional.empty();
  }

  /** The type variables that occur anywhere in this term, in order of appearance. */
  public Set<TypeVariable<?>> freeVariables() {
    final Set<TypeVariable<?>> variables = new LinkedHashSet<>();
    collectVariables(variables);
    return variables;
  }

  void collectVariables(final Set<TypeVariable<?>> variables) {
    for (final Term subterm : subterms()) {
      subterm.collectVariables(variables);
    }
  }

  /** Whether the class of this term passes the predicate; false for terms without a class. */
  public boolean matches(final Predicate<? super Class<?>> predicate) {
    return findClass().filter(predicate).isPresent();
  }

  /** Fails with an AssertionError if the term has free variables. */
  public Term checkClosed() {
    return checkClosed("Expected a closed type, but got %s");
  }

  /**
   * Fails with an AssertionError if the term has free variables.
   *
   * @param format message format, given this term as its single argument
   */
  public Term checkClosed(final String format) {
    if (!freeVariables().isEmpty()) {
      throw new AssertionError(String.format(format, this));
    }
    return this;
  }

  /** Fails with an AssertionError unless the term is a class or array without variables. */
  public Term checkConcrete() {
    if (!(this instanceof ConcreteTypeTerm) || !freeVariables().isEmpty()) {
      throw new AssertionError("Expected a concrete type, but got " + this);
    }
    return this;
  }

  /** Checks the term is well-formed before use and returns it. */
  public Term prepare() {
    for (final Term subterm : subterms()) {
      subterm.prepare();
    }
    return this;
  }

  /** The concrete term of a closed term: variables and wildcards become their bound. */
  public ConcreteTypeTerm toConcrete() {
    checkClosed();
    final Term erased = accept(Erasure.TOP_LEVEL);
    return erased instanceof ConcreteTypeTerm
        ? (ConcreteTypeTerm) erased
        : ClassTypeTerm.of(Object.class).build();
  }

  /** The class this term erases to: its class, the first bound of a variable, else Object. */
  @Override
  public Class<?> getJavaClass() {
    return ConcreteTypeTerm.erasureOf(this);
  }

  @Override
  /** The class of the type's erasure. */
  public Class<?> toRawClass() {
    return getErasure().getJavaClass();
  }

  public String name() {
    return getName();
  }

  public Class<?> modelledClass() {
    return getJavaClass();
  }

  public Class<?> getType() {
    return getJavaClass();
  }

  @Override
  public Class<?> toClass() {
    return getJavaClass();
  }

  @Override
  public Class<?> getRawClass() {
    return getJavaClass();
  }

  public Class<?> javaClass() {
    return getJavaClass();
  }

  @Override
  public Optional<Class<?>> runtimeClass() {
    return findClass();
  }

  /** The name of the class this term erases to. */
  public ClassName getClassName() {
    return ClassName.ofClass(getJavaClass());
  }

  @Override
  public String getName() {
    return getJavaClass().getName();
  }

  @Override
  public String getSimpleName() {
    return getJavaClass().getSimpleName();
  }

  @Override
  public String javaName() {
    final Class<?> cls = getJavaClass();
    return cls.getCanonicalName() != null ? cls.getCanonicalName() : cls.getName();
  }

  @Override
  public String getInternalName() {
    return getName().replace('.', '/');
  }

  @Override
  public String internalName() {
    return getInternalName();
  }

  /** The raw type of this term's erasure. */
  @Override
  public Term getErasure() {
    return of(getJavaClass());
  }

  /** Same as {@link #getErasure()}. */
  public Term rawType() {
    return getErasure();
  }

  /** Same as {@link #getErasure()}. */
  public Term erasure() {
    return getErasure();
  }

  /** Same as {@link #findClass()}. */
  public Optional<Class<?>> findJavaClass() {
    return findClass();
  }

  /** Same as {@link #getTypeInfo()}. */
  public TypeInfo info() {
    return this;
  }

  /** Whether the type is a functional interface: an interface with one abstract method. */
  public boolean isFunctional() {
    return matches(cls -> cls.isInterface() && java.util.Arrays.stream(cls.getMethods())
        .filter(m -> java.lang.reflect.Modifier.isAbstract(m.getModifiers()))
        .filter(m -> !isObjectMethod(m))
        .count() == 1);
  }

  private static boolean isObjectMethod(final java.lang.reflect.Method method) {
    try {
      Object.class.getMethod(method.getName(), method.getParameterTypes());
      return true;
    } catch (final NoSuchMethodException e) {
      return false;
    }
  }

  /** The type of the class that declares this term's member class; null otherwise. */
  @Override
  public Term getOuterType() {
    final Class<?> declaring = findClass().map(Class::getDeclaringClass).orElse(null);
    return declaring == null ? null : of(declaring);
  }

  @Override
  public boolean isParameterized() {
    return getTypeArguments().length > 0;
  }

  @Override
  public boolean isBoxedPrimitive() {
    return isBoxed();
  }

  @Override
  public boolean isInterface() {
    return matches(Class::isInterface);
  }

  @Override
  public boolean isLiteral() {
    return isPrimitive() || isBoxed() || isEnum() || matches(String.class::equals);
  }

  @Override
  public boolean isObjectType() {
    return matches(Object.class::equals);
  }

  @Override
  public Class<?> getEnumType() {
    final Class<?> cls = getJavaClass();
    return cls.isEnum() || cls.getSuperclass() == null ? cls : cls.getSuperclass();
  }

  @Override
  public boolean requiresSubtype() {
    return matches(cls -> !cls.isPrimitive() && !cls.isArray()
        && (cls.isInterface() || java.lang.reflect.Modifier.isAbstract(cls.getModifiers())));
  }

  @Override
  public boolean matchesClass(final Predicate<? super Class<?>> predicate) {
    return matches(predicate);
  }

  /** Whether the class of this term, or of any subterm, passes the test. */
  @Override
  public boolean anyClassMatches(final Predicate<? super Class<?>> predicate) {
    if (findClass().filter(predicate).isPresent()) {
      return true;
    }
    for (final Term subterm : subterms()) {
      if (subterm.anyClassMatches(predicate)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Term[] typeArguments() {
    return getTypeArguments();
  }

  @Override
  public Set<TypeVariable<?>> typeVariables() {
    return freeVariables();
  }

  @Override
  public boolean isPrimitiveType() {
    return isPrimitive();
  }

  @Override
  public Term getTypeInfo() {
    return this;
  }

  @Override
  public TypeRef toTypeRef() {
    return this;
  }

  /**
   * The term of a reflected type. A class stands for its raw type, as it does in a generic
   * signature and as erased reflection gives it. Types that are no Java type give an
   * AssertionError.
   */
  public static Term of(final Type type) {
    try {
      return parse(type);
    } catch (final BoundParseException e) {
      throw new AssertionError(e.getMessage(), e);
    }
  }

  public static List<Term> fromTypes(final List<? extends Type> types) {
    final List<Term> terms = new ArrayList<>(types.size());
    for (final Type type : types) {
      terms.add(of(type));
    }
    return terms;
  }

  /** The term of a reflected type, failing with a checked exception for an unknown kind of type. */
  public static Term parse(final Type type) throws BoundParseException {
    if (type instanceof Class) {
      final Class<?> cls = (Class<?>) type;
      return cls.isArray()
          ? parse(cls.getComponentType()).arrayOf()
          : ClassTypeTerm.of(cls).buildRaw();
    }
    if (type instanceof ParameterizedType) {
      final ParameterizedType parameterized = (ParameterizedType) type;
      final Type owner = parameterized.getOwnerType();
      final Term enclosing = owner == null ? null : parse(owner);
      return ClassTypeTerm.of((Class<?>) parameterized.getRawType())
          .withEnclosing(enclosing instanceof ClassTypeTerm
              && ((ClassTypeTerm) enclosing).getTypeArguments().length > 0
              ? (ClassTypeTerm) enclosing : null)
          .buildWithArguments(parseAll(Arrays.asList(parameterized.getActualTypeArguments()))
              .toArray(new Term[0]));
    }
    if (type instanceof GenericArrayType) {
      return parse(((GenericArrayType) type).getGenericComponentType()).arrayOf();
    }
    if (type instanceof TypeVariable) {
      return new VariableTypeTerm((TypeVariable<?>) type);
    }
    if (type instanceof WildcardType) {
      final WildcardType wildcard = (WildcardType) type;
      final List<Term> upper = new ArrayList<>(parseAll(Arrays.asList(wildcard.getUpperBounds())));
      upper.removeIf(bound -> bound.equals(ClassTypeTerm.OBJECT));
      return new WildcardTypeTerm(upper, parseAll(Arrays.asList(wildcard.getLowerBounds())));
    }
    throw new BoundParseException("Unsupported kind of type: " + type);
  }

  public static List<Term> parseAll(final List<? extends Type> types) throws BoundParseException {
    final List<Term> terms = new ArrayList<>(types.size());
    for (final Type type : types) {
      terms.add(parse(type));
    }
    return Collections.unmodifiableList(terms);
  }

  /** Erases variables and wildcards to their first bound, at the top level only. */
  // The names the fuzz engine and the Spring bean model give these operations.

  @Override
  public Optional<Class<?>> getConcreteClass() {
    return findClass();
  }

  @Override
  public Optional<Class<?>> concreteClass() {
    return findClass();
  }

  @Override
  public Optional<Class<?>> concreteType() {
    return findClass();
  }

  @Override
  public Optional<Class<?>> getRuntimeClass() {
    return findClass();
  }

  @Override
  public Optional<Class<?>> rawClass() {
    return findClass();
  }

  @Override
  public Optional<Class<?>> reflectedClass() {
    return findClass();
  }

  @Override
  public Optional<Class<?>> asClass() {
    return findClass();
  }

  @Override
  public Optional<Class<?>> getResolvedClass() {
    return findClass();
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Optional<Class> getLoadedClass() {
    return findClass().map(Class.class::cast);
  }

  @Override
  public Term[] args() {
    return getTypeArguments();
  }

  @Override
  public String qualifiedName() {
    return getName();
  }

  @Override
  public Term baseType() {
    return unboxed();
  }

  @Override
  public Term reference() {
    return this;
  }

  @Override
  public Term resolve() {
    return this;
  }

  /** A reflected type as a member of this type gives it; only class types have arguments to put in. */
  @Override
  public Term resolve(final Type type) {
    return of(type);
  }

  @Override
  public ClassTypeTerm getClassInfo() {
    return null;
  }

  @Override
  public boolean isVoid() {
    return matches(cls -> cls == void.class);
  }

  @Override
  public boolean isSealed() {
    return matches(Class::isSealed);
  }

  @Override
  public boolean hasKnownSubtypes() {
    return isSealed();
  }

  @Override
  public boolean anyMatch(final Predicate<? super Class<?>> predicate) {
    return anyClassMatches(predicate);
  }

  @Override
  public boolean satisfies(final Predicate<? super Class<?>> predicate) {
    return matches(predicate);
  }

  @Override
  public ClassName getClassDescriptor() {
    return getClassName();
  }

  @Override
  public String getDisplayName() {
    return toString();
  }

  @Override
  public Field getField(final String name) {
    for (Class<?> cls = getJavaClass(); cls != null; cls = cls.getSuperclass()) {
      for (final Field field : cls.getDeclaredFields()) {
        if (field.getName().equals(name)) {
          return field;
        }
      }
    }
    return null;
  }

  /** The class the type erases to. */
  public Class<?> getTypeClass() {
    return getJavaClass();
  }

  @Override
  public String getTypeDescriptor() {
    return com.zalviren.shaded.org.objectweb.asm.Type.getDescriptor(getJavaClass());
  }

  @Override
  public boolean isCompatibleWith(final TirType other) {
    final Class<?> target = ((Term) other).getJavaClass();
    final Class<?> source = getJavaClass();
    return target.isAssignableFrom(source)
        || ReflectionUtils.box(target).equals(ReflectionUtils.box(source));
  }

  @Override
  public Term getTypeNode() {
    return this;
  }

  @Override
  public ClassName getIdentifier() {
    return getClassName();
  }

  @Override
  public Class<?> getRawType() {
    return getJavaClass();
  }

  @Override
  public Class<?> type() {
    return getJavaClass();
  }

  @Override
  public Term[] getSuperTypes() {
    return new Term[0];
  }

  @Override
  public Term toJavaType() {
    return this;
  }

  /** The type values of this type have at run time: its erasure. */
  public Term toRuntimeClass() {
    return erasure();
  }

  /** The type itself as a {@link TypeModel}. */
  /** The type as a model of a type: itself. */
  public Term model() {
    return this;
  }

  /** Same as {@link #isBoxed()}: the type is the wrapper class of a primitive. */
  public boolean isWrapper() {
    return isBoxed();
  }

  public Term getTypeModel() {
    return this;
  }

  /** The type as {@link java.lang.reflect.Type#getTypeName()} writes it. */
  public String getTypeName() {
    return toString();
  }

  /** Whether the type is known: anything but the raw placeholder that stands for no type. */
  public boolean isKnown() {
    return !(this instanceof RawTypeTerm);
  }

  /** Whether values of the type are references: anything but a primitive type. */
  public boolean isReference() {
    return !isPrimitive();
  }

  @Override
  public Optional<Class<?>> findRawClass() {
    return findClass();
  }

  /** The component type of an array type; null for other types. */
  @Override
  public Term getComponentType() {
    return null;
  }

  @Override
  public Term[] getSubterms() {
    return subterms();
  }

  private enum Erasure implements TypeTermVisitor<Term> {
    TOP_LEVEL;

    @Override
    public Term visitClassTypeTerm(final ClassTypeTerm term) {
      return term;
    }

    @Override
    public Term visitArrayTypeTerm(final ArrayTypeTerm term) {
      return term;
    }

    @Override
    public Term visitVariableTypeTerm(final VariableTypeTerm term) {
      return term.getBounds().stream().findFirst().orElse(ClassTypeTerm.OBJECT).accept(this);
    }

    @Override
    public Term visitWildcardTypeTerm(final WildcardTypeTerm term) {
      return term.getLowerBound()
          .orElseGet(() -> term.getUpperBound().orElse(ClassTypeTerm.OBJECT)).accept(this);
    }

    @Override
    public Term visitRawTypeTerm(final RawTypeTerm term) {
      return ClassTypeTerm.OBJECT;
    }
  }
}
