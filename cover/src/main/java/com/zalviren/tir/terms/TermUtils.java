package com.zalviren.tir.terms;

import com.zalviren.tir.term.executable.ArrayTypeTerm;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.RawTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.term.executable.WildcardTypeTerm;
import com.zalviren.tir.types.terms.model.TypeTerm;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/** Small operations on type terms that the argument resolvers use before looking a type up. */
public final class TermUtils {

  private TermUtils() {}

  /** Whether the type is {@code void}. */
  public static boolean isVoid(final TypeTerm type) {
    return ((Term) type).isVoid();
  }

  /**
   * The type a value of a type argument has: a wildcard becomes its bound, its lower bound where
   * it has one ({@code ? super Integer} gives {@code Integer}), otherwise its upper bound
   * ({@code ?} gives {@code Object}); every other type stays.
   */
  public static TypeTerm normalize(final TypeTerm type) {
    if (type instanceof WildcardTypeTerm) {
      final WildcardTypeTerm wildcard = (WildcardTypeTerm) type;
      return wildcard.getLowerBound().orElseGet(
          () -> wildcard.getUpperBound().orElse(Term.of(Object.class)));
    }
    return type;
  }

  /**
   * The type with every type variable of the names replaced by its first bound, inside type
   * arguments and array components too: {@code Map<K, List<V>>} with the names K and V of the
   * declaration of {@code Map} gives {@code Map<Object, List<Object>>}.
   */
  public static TypeTerm resolveTypeVariables(final TypeTerm type, final Set<String> names) {
    return resolve((Term) type, names);
  }

  private static Term resolve(final Term type, final Set<String> names) {
    return type.accept(new Term.TypeTermVisitor<Term>() {
      @Override
      public Term visitClassTypeTerm(final ClassTypeTerm term) {
        final Term[] arguments = term.getTypeArguments();
        if (arguments.length == 0) {
          return term;
        }
        return term.withTypeArguments(Arrays.stream(arguments)
            .map(argument -> resolve(argument, names)).toArray(Term[]::new));
      }

      @Override
      public Term visitArrayTypeTerm(final ArrayTypeTerm term) {
        return resolve(term.getComponentType(), names).arrayOf();
      }

      @Override
      public Term visitVariableTypeTerm(final VariableTypeTerm term) {
        if (!names.contains(term.getVariable().getName())) {
          return term;
        }
        return term.getBounds().isEmpty() ? Term.of(Object.class) : term.getBounds().get(0);
      }

      @Override
      public Term visitWildcardTypeTerm(final WildcardTypeTerm term) {
        return term.getLowerBound().isPresent()
            ? WildcardTypeTerm.withLowerBound(resolve(term.getLowerBound().get(), names))
            : WildcardTypeTerm.withUpperBounds(term.getUpperBounds().stream()
                .map(bound -> resolve(bound, names)).collect(Collectors.toList()));
      }

      @Override
      public Term visitRawTypeTerm(final RawTypeTerm term) {
        return term;
      }
    });
  }
}
