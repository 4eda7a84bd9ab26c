package com.zalviren.fuzztest.strings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.idprovider.IdValueProvider;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** The seed rules for strings and identifiers that the engine's value providers apply. */
class StringAndIdSeedsTest {

  private final ClassLoaderTypes types = new ClassLoaderTypes(getClass().getClassLoader());

  private static ProviderContext context(String descriptor, String parameterName) {
    return ProviderContext.<ProviderContext>builder(3, Term.of(String.class))
        .setMethodIdentifier(MethodIdentifier.of("p.C", "m", descriptor))
        .setParameterName(parameterName)
        .build();
  }

  private static List<Object> values(ResultMatcherSettings provider, TypeModel type,
      ProviderContext context) {
    return provider.provide(type, context).stream()
        .map(result -> ((CookieHandle) result.term().result()).getValue())
        .collect(Collectors.toList());
  }

  @Test
  void constantsAreJoinedOnlyForAMethodTakingOneString() {
    ResultMatcherSettings constants = (type, ctx) -> TermFactory.createTermsFromObjects(
        ModelAttributeNames.STRING, Arrays.asList("a", "", "b"), 0, null);
    StringCombinationStrategy strategy = new StringCombinationStrategy(constants, types, -5, 300);

    List<Object> joined = values(strategy, ModelAttributeNames.STRING,
        context("(Ljava/lang/String;)V", "s"));
    // The delegate's three, then 4 pairs and 8 triples of the non-empty constants.
    assertEquals(3 + 4 + 8, joined.size());
    assertEquals(Arrays.asList("a", "", "b", "aa", "ab", "ba", "bb", "aaa"), joined.subList(0, 8));
    assertEquals(Arrays.asList("a", "", "b"),
        values(strategy, ModelAttributeNames.STRING, context("(I)V", "s")));
  }

  @Test
  void idLikeIntegerParametersGetSmallPositiveValues() {
    IdValueProvider ids = new IdValueProvider(0, types);
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
        values(ids, ModelAttributeNames.INT, context("(I)V", "userId")));
    assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L),
        values(ids, ModelAttributeNames.BOXED_LONG, context("(Ljava/lang/Long;)V", "orderID")));
    assertEquals(List.of(), values(ids, ModelAttributeNames.INT, context("(I)V", "count")));
    assertEquals(List.of(), values(ids, ModelAttributeNames.STRING, context("(I)V", "userId")));
  }
}
