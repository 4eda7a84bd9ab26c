package com.zalviren.fuzztest.argseeds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.ris.config.mocking.policy.defaults.DefaultMockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.steps.mock.MockInstance;
import com.zalviren.tir.term.executable.Term;

import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** An argument that can be mocked is first seeded with a mock, one level less deep. */
class NotNullArgumentSeedsTest {

  private final NotNullArgumentSeeds seeds = new NotNullArgumentSeeds(
      3, new ClassLoaderTypes(getClass().getClassLoader()), new DefaultMockingDecider());

  private List<String> seeded(Class<?> type, boolean generatedValueIgnored) {
    ProviderContext context = ProviderContext.<ProviderContext>builder(3, Term.of(type))
        .setGeneratedValueIgnored(generatedValueIgnored)
        .build();
    return seeds.provide(Term.of(type), context).stream()
        .map(result -> result.rank() + " " + (result.term().result() instanceof MockInstance))
        .collect(Collectors.toList());
  }

  @Test
  void mockableArgumentsGetAMockSeedUnlessTheValueIsIgnored() {
    assertEquals(List.of("2 true"), seeded(Runnable.class, false));
    assertEquals(List.of(), seeded(Runnable.class, true));
    assertEquals(List.of(), seeded(int.class, false));
  }
}
