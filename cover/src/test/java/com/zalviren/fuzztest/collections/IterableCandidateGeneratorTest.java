package com.zalviren.fuzztest.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Streams, iterators and iterables are made from the lists that the ranker offers. */
class IterableCandidateGeneratorTest {

  private final ClassLoaderTypes types = new ClassLoaderTypes(getClass().getClassLoader());

  private List<String> offered(Class<?> type, Object... lists) {
    IterableCandidateGenerator generator = new IterableCandidateGenerator(10,
        (listType, context) -> TermFactory.createTermsFromObjects(
            (ClassTypeTerm) Term.of(List.class), Arrays.asList(lists), 5, null),
        types);
    ProviderContext context =
        ProviderContext.<ProviderContext>builder(3, Term.of(String.class)).build();
    List<ObjectProviderResult> results = generator.provide(
        (TypeModel) TypeInfo.of(type, TypeInfo.of(String.class)), context);
    return results.stream()
        .map(result -> result.rank() + " " + ((Step) result.term().result()).kind() + " "
            + ((Step) result.term().result()).type())
        .collect(Collectors.toList());
  }

  @Test
  void eachListBecomesAStreamOrIteratorCallAndANullListANullStream() {
    assertEquals(List.of("10 instanceMethod java.util.stream.Stream<java.lang.String>",
            "9 immediate java.util.stream.Stream<java.lang.String>"),
        offered(Stream.class, List.of("a"), null));
    assertEquals(List.of("10 instanceMethod java.util.Iterator<java.lang.String>"),
        offered(Iterator.class, List.of("a")));
    assertEquals(List.of("10 immediate java.util.List"), offered(Iterable.class, List.of("a")));
    assertEquals(List.of(), offered(List.class, List.of("a")));
  }

  @Test
  void aNullListBecomesANullOfTheRequestedType() {
    assertEquals(List.of("9 immediate java.util.Iterator<java.lang.String>"),
        offered(Iterator.class, (Object) null));
  }
}
