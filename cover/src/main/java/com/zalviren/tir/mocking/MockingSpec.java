package com.zalviren.tir.mocking;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.terms.CallSite;

import java.util.Collections;
import java.util.List;

/** Which classes a test mocks statically and the construction of which it mocks. */
public interface MockingSpec {

  /** Mocks nothing: where static mocking is not supported. */
  MockingSpec NONE = new MockingSpec() {
    @Override
    public List<String> getStaticMockClasses(final CallSite call) {
      return Collections.emptyList();
    }

    @Override
    public List<String> getConstructionMockClasses(final ClassTypeTerm target) {
      return Collections.emptyList();
    }
  };

  /** The names of the classes whose static methods a test of the call mocks. */
  List<String> getStaticMockClasses(CallSite call);

  /** The names of the classes whose construction a test of an object of the type mocks. */
  List<String> getConstructionMockClasses(ClassTypeTerm target);
}
