package com.zalviren.fuzztest.generation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The ranker's candidates for one value among several. */
class CandidateRankerTest {

  @Test
  void aCandidateOfferedTwiceIsSkippedOnlyOnce() {
    ClassLoaderTypes types = new ClassLoaderTypes(getClass().getClassLoader());
    List strings = TermFactory.createTermsFromObjects(
        (ClassTypeTerm) Term.of(String.class), List.of("a", "b"), 5, null);
    AbstractValueProvider<Object> provider = new AbstractValueProvider<Object>(types) {
      @Override
      protected List generateValues(Term type, Object context) {
        return strings;
      }
    };
    CandidateRanker ranker = new CandidateRanker(types, 20);
    ranker.addPrimaryProvider(provider);
    ranker.addPrimaryProvider(provider);
    ProviderContext context = ProviderContext.<ProviderContext>builder(3, Term.of(String.class))
        .setDistinctObjectIndex(3).setDistinctObjectMaxPeriod(10).build();
    // Four offers of two candidates: index 3 skips 3 % 2 = 1 of them.
    assertEquals(1, ranker.provide(Term.of(String.class), context).size());
  }
}
