package com.zalviren.fuzztest.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.fuzztest.generation.RankCounter;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.term.executable.Term;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Arrays are offered in four lengths, their elements from the provider's fallback. */
class ReflectiveProviderTest {

  private List<Integer> arrayRanks(Class<?> arrayType) {
    ReflectiveProvider provider = new ReflectiveProvider(3,
        new ClassLoaderTypes(getClass().getClassLoader()), "a.b", null, null, null, null, null,
        new RankCounter());
    ProviderContext context =
        ProviderContext.<ProviderContext>builder(3, Term.of(String.class)).build();
    return provider.provide(Term.of(arrayType), context).stream()
        .map(ObjectProviderResult::rank)
        .collect(Collectors.toList());
  }

  @Test
  void anArrayOfObjectsIsOfferedInFourLengths() {
    assertEquals(List.of(3, 2, 1, 0), arrayRanks(StringBuilder[].class));
  }

  @Test
  void arraysOfIntsAndStringsAreOfferedWithoutAGivenFallback() {
    assertEquals(List.of(3, 2, 1, 0), arrayRanks(int[].class));
    assertEquals(List.of(3, 2, 1, 0), arrayRanks(String[].class));
  }
}
