package com.zalviren.fuzztest.argseeds;

import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ResultContext;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.TermSuppliers;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.steps.mock.MockInstance;

import java.util.Collections;
import java.util.List;

/**
 * Creates mock supplier terms as initial seeds for argument types that can be
 * mocked.
 */
public final class NotNullArgumentSeeds extends AbstractValueProvider<ResultContext> {
  /**
   * Created terms use depth - 1, not depth.
   */
  private final int depth;
  private final MockingDecider accessChecker;

  /**
   * Constructs a new {@linkplain NotNullArgumentSeeds}.
   * 
   * @param depth            - the created terms use an offset one less than this
   * @param classLoaderTypes - loaded type model
   * @param accessChecker    - decides whether a type can be mocked
   */
  public NotNullArgumentSeeds(
      final int depth,
      final ClassLoaderTypes classLoaderTypes,
      final MockingDecider accessChecker) {
    super(classLoaderTypes);
    this.depth = depth;
    this.accessChecker = accessChecker;
  }


  @Override
  protected final Class<?> getValueClass() {
    return ResultContext.class;
  }

  /**
   * Yields at most one term: a supplier of a mock instance of the requested type.
   */
  @Override
  protected final List<ObjectProviderResult> generateValues(
      final Term type,
      final ResultContext valueCase) {
    // Seed a mock supplier only if the value case is not excluded and the
    // type itself is mockable.
    final boolean addSupplierTerms =
        !valueCase.isGeneratedValueIgnored()
            && accessChecker.canMock(type.toClass(), true);
    // False when the value case is excluded or the decider rejects the class.
    if (addSupplierTerms) {
      return Collections.singletonList(
          new ObjectProviderResult(
              TermSuppliers.supply(new MockInstance(type)).get(),
              depth - 1,
              this));
    }
    return Collections.emptyList();
  }
}
