package com.zalviren.fuzztest.functional;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.step.MethodReferenceStep;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** Function and Predicate values point at a static method of the class under test that fits. */
class FunctionalInterfaceTestsTest {

  /** A class under test with methods that fit a Function or a Predicate of String, or neither. */
  public static final class Words {
    public static Integer length(String word) {
      return word.length();
    }

    public static boolean isEmpty(String word) {
      return word.isEmpty();
    }

    public static Integer twice(Integer number) {
      return 2 * number;
    }
  }

  private final ClassLoader loader = getClass().getClassLoader();
  private final FunctionalInterfaceTests provider = new FunctionalInterfaceTests(
      new MethodIndex(loader, List.of(Words.class.getName()), new MethodSpecification()),
      new ClassLoaderTypes(loader), (type, context) -> Collections.emptyList());

  private List<String> offered(Class<?> functional, Class<?>... typeArguments) {
    TypeInfo[] arguments = new TypeInfo[typeArguments.length];
    for (int i = 0; i < typeArguments.length; i++) {
      arguments[i] = TypeInfo.of(typeArguments[i]);
    }
    ProviderContext context =
        ProviderContext.<ProviderContext>builder(3, Term.of(Words.class)).build();
    return provider.provide((TypeModel) TypeInfo.of(functional, arguments), context).stream()
        .map(ObjectProviderResult::term)
        .map(term -> ((MethodReferenceStep) term.result()).getInvocation().getName())
        .collect(Collectors.toList());
  }

  @Test
  void onlyAMethodWhoseParameterAndReturnTypesFitIsOffered() {
    assertEquals(List.of("length"), offered(Function.class, String.class, Integer.class));
    assertEquals(List.of("isEmpty"), offered(Predicate.class, String.class));
    assertEquals(List.of(), offered(Function.class, Long.class, Integer.class));
  }
}
