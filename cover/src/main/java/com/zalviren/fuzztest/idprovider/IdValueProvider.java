/*
 * Suggests small positive numbers for parameters that look like ids. generateValues returns an
 * empty list unless three things hold: the type is one of the four ModelAttributeNames types
 * listed, the context has no value yet, and the parameter name contains "id" in any case. It then
 * builds terms for 1 to 10 as int or long, matching the concrete class, each tagged with count and
 * this provider.
 */
package com.zalviren.fuzztest.idprovider;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.reference.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IdValueProvider extends AbstractValueProvider<ProviderContext> {

  static {
    LoggerFactory.getLogger(IdValueProvider.class);
  }

  /**
   * Holds the provider index from the constructor; it is passed to TermFactory with each batch of
   * terms.
   */
  private final int count;

  /**
   * Construct the IdValueProvider.
   *
   * @param providerIndex
   *          the index of the provider
   * @param classLoaderTypes
   *          the project specific classloader representing a project under
   *          test
   */
  public IdValueProvider(
      final int providerIndex,
      final ClassLoaderTypes classLoaderTypes) {
    super(classLoaderTypes);
    this.count = providerIndex;
  }

  protected final Class<?> getValueClass() {
    return ProviderContext.class;
  }

  // Suggests the values 1 to 10 for int or long variables whose name contains "id".
  protected final List generateValues(Term method, ProviderContext programPoint) {

    final TypeFactory methodFactory = method;
    final List<TirMethod> methodsOfEventProviding = Arrays.asList(
        ModelAttributeNames.INT,
        ModelAttributeNames.LONG,
        ModelAttributeNames.BOXED_INT,
        ModelAttributeNames.BOXED_LONG);
    // Any other type yields no suggestions, before the context is consulted at all.
    if (!methodsOfEventProviding.contains(
        methodFactory)) {
      return Collections.emptyList();
    }
    final String variableName = programPoint.getParameterName();
    // A context that already carries a value is left alone. The name test is a plain substring
    // match after lowercasing, so "userId" and "ID" qualify, but so does "width".
    if (programPoint.getValue() != null || (variableName == null)
        || !variableName.toLowerCase().contains("id")) {
      return Collections.emptyList();
    }
    // Throws AssertionError when the type has no concrete class.
    Class<?> type = (Class<?>) methodFactory.concreteClass()
        .orElseThrow(
            () -> new AssertionError("called find with non-concrete type"));
    final List tips = new ArrayList<>();
    // Primitive and boxed int share one branch, as do long and Long, and the terms are created
    // under INT or LONG in both cases; for example, a parameter "orderId" of type Long gets terms
    // for 1L to 10L under LONG.
    if (type == Integer.TYPE || type == Integer.class) {
      tips.addAll(
          TermFactory.createTermsFromObjects(
              ModelAttributeNames.INT,
              Arrays.asList(
                  1,
                  2,
                  3,
                  4,
                  5,
                  6,
                  7,
                  8,
                  9,
                  10),
              this.count, this));
    } else if (type == Long.TYPE || type == Long.class) {
      tips.addAll(
          TermFactory.createTermsFromObjects(
              ModelAttributeNames.LONG,
              Arrays.asList(
                  1L,
                  2L,
                  3L,
                  4L,
                  5L,
                  6L,
                  7L,
                  8L,
                  9L,
                  10L),
              this.count, this));
    }
    return tips;
  }
}
