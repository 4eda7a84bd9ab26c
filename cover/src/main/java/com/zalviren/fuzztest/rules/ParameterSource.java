package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

/**
 * Values of the simple value types a request parameter may have besides primitives and strings,
 * each drawn from a random source seeded with the provider's rank so that runs repeat.
 */
public final class ParameterSource extends AbstractValueProvider<Object> {

  /** The types this source offers values of, each with how a value is drawn. */
  public static final Map<Class<?>, Function<Random, Object>> SUPPORTED_TYPES;

  static {
    final Map<Class<?>, Function<Random, Object>> map = new LinkedHashMap<>();
    map.put(UUID.class, random -> new UUID(random.nextLong(), random.nextLong()));
    map.put(BigInteger.class, random -> BigInteger.valueOf(random.nextInt(100)));
    map.put(BigDecimal.class, random -> BigDecimal.valueOf(random.nextInt(10000), 2));
    SUPPORTED_TYPES = Collections.unmodifiableMap(map);
  }

  private final int rank;

  public ParameterSource(final int rank, final ClassLoaderTypes types) {
    super(types);
    this.rank = rank;
  }

  @Override
  protected List<ObjectProviderResult> generateValues(final Term type, final Object context) {
    final Function<Random, Object> draw = SUPPORTED_TYPES.get(type.findClass().orElse(null));
    if (draw == null) {
      return Collections.emptyList();
    }
    return Collections.singletonList(
        TermFactory.createTerm(
            type, draw.apply(new Random(rank)), rank, this, TermFactory.defaultSource));
  }

  /** The class literal of the given type, as the writer writes it ({@code Foo.class}). */
  public static Expression classLiteral(final TestWriter factory, final TypeModel type) {
    return factory.objectLiteral(TirMethod.of(Class.class, type), type);
  }
}
