package com.zalviren.tir.types;

import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.term.executable.WildcardTypeTerm;
import com.zalviren.tir.types.signature.model.TypeExpr;
import com.zalviren.tir.types.terms.model.TypeTerm;

import javax.annotation.Nullable;

/** Types and type descriptions that the Spring bean model uses. */
public final class TypeUtils {

  /** The type {@code String}. */
  public static final ClassTypeTerm STRING = ClassTypeTerm.of(String.class).build();

  /** Same as {@link #STRING}. */
  public static final ClassTypeTerm STRING_TYPE = STRING;

  private TypeUtils() {
  }

  /** The type of the class; the raw type of a generic class. */
  public static Term fromClass(final Class<?> type) {
    return Term.of(type);
  }

  /** The JVM descriptor of the erased type, such as {@code Ljava/util/List;}. */
  public static String descriptorOf(final JavaType type) {
    return ((Term) type).getTypeDescriptor();
  }

  /**
   * The generic signature of the type as a class file gives it, such as
   * {@code Ljava/util/List<Ljava/lang/String;>;}; null for a type with nothing generic in it,
   * whose descriptor says all.
   */
  @Nullable
  public static String signatureOf(final JavaType type) {
    final Term term = (Term) type;
    if (term.typeVariables().isEmpty() && !hasArguments(term)) {
      return null;
    }
    return signature(term);
  }

  /** Whether values of the type are written as literals: primitives, boxes, strings, enums. */
  public static boolean isSimpleType(final TypeTerm type) {
    return ((Term) type).isLiteral();
  }

  /** Whether the type has type arguments, or is a variable or wildcard with no class of its own. */
  public static boolean isComplexType(final TypeTerm type) {
    return hasArguments((Term) type) || !((Term) type).findClass().isPresent();
  }

  /**
   * Whether the type fits the pattern: the same class, and each type argument of the pattern is
   * the wildcard {@code ?}, which any argument fits, or fits the argument in its place. The pattern
   * {@code List<?>} fits {@code List<Foo>} but not {@code ArrayList<Foo>} or the raw {@code List}.
   */
  public static boolean matches(final TypeExpr type, final TypeExpr pattern) {
    final Term term = (Term) type;
    final Term expected = (Term) pattern;
    if (expected instanceof WildcardTypeTerm && !((WildcardTypeTerm) expected).getLowerBound().isPresent()
        && ((WildcardTypeTerm) expected).getUpperBounds().stream().allMatch(
            bound -> bound.findClass().map(Object.class::equals).orElse(false))) {
      return true;
    }
    if (!term.findClass().equals(expected.findClass()) || term.isArray() != expected.isArray()) {
      return false;
    }
    if (term.isArray()) {
      return matches(term.getComponentType(), expected.getComponentType());
    }
    final Term[] arguments = term.getTypeArguments();
    final Term[] patterns = expected.getTypeArguments();
    if (arguments.length != patterns.length) {
      return false;
    }
    for (int i = 0; i < arguments.length; i++) {
      if (!matches(arguments[i], patterns[i])) {
        return false;
      }
    }
    return true;
  }

  /** The key bean types sort by: the type in source form, with its type arguments. */
  public static String sortKey(final TypeExpr type) {
    return type.toString();
  }

  /** The type as a JSON value: its generic signature, or its descriptor where it has none. */
  public static String toJsonValue(final TypeExpr type) {
    final String signature = signatureOf(type);
    return signature != null ? signature : descriptorOf(type);
  }

  /** The simple name of the type's class, such as {@code List} for {@code List<String>}. */
  public static String classNameOf(final JavaType type) {
    return ((Term) type).getErasure().getJavaClass().getSimpleName();
  }

  private static boolean hasArguments(final Term term) {
    return term.getTypeArguments().length > 0
        || term.getComponentType() != null && hasArguments(term.getComponentType());
  }

  private static String signature(final Term term) {
    return term.accept(new Term.TypeTermVisitor<String>() {
      @Override
      public String visitClassTypeTerm(final ClassTypeTerm type) {
        final StringBuilder result = new StringBuilder("L").append(type.getInternalName());
        final Term[] arguments = type.getTypeArguments();
        if (arguments.length > 0) {
          result.append('<');
          for (final Term argument : arguments) {
            result.append(signature(argument));
          }
          result.append('>');
        }
        return type.getTypeClass().isPrimitive() ? type.getTypeDescriptor() : result.append(';').toString();
      }

      @Override
      public String visitArrayTypeTerm(final ArrayTypeTerm type) {
        return "[" + signature(type.getComponentType());
      }

      @Override
      public String visitVariableTypeTerm(final VariableTypeTerm type) {
        return "T" + type.getVariable().getName() + ";";
      }

      @Override
      public String visitWildcardTypeTerm(final WildcardTypeTerm type) {
        if (type.getLowerBound().isPresent()) {
          return "-" + signature(type.getLowerBound().get());
        }
        return type.getUpperBound().map(bound -> "+" + signature(bound)).orElse("*");
      }

      @Override
      public String visitRawTypeTerm(final RawTypeTerm type) {
        return "Ljava/lang/Object;";
      }
    });
  }
}
