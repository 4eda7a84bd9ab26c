package com.zalviren.cover.mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.contextrules.ContextMockingPolicy;
import com.zalviren.cover.mocking.MockingDecisionAdapter;
import com.zalviren.cover.spring.SpringFactoryRegistry;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.injection.ValueRegistry;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.TirMethod;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * A collaborator of the class under test that the program's mocking decisions let be mocked is
 * made a Mockito mock (with the user's Mockito, through the isolation jar) and injected into the
 * object under test, where its calls can be verified.
 */
class MockitoInjectionIT {

  /** A concrete collaborator: mocked only because the mocking decisions allow it. */
  public static class Clock {
    public long now() {
      return System.currentTimeMillis();
    }
  }

  public static class Stamp {
    final Clock clock;

    public Stamp(Clock clock) {
      this.clock = clock;
    }

    public String stamp() {
      return "t" + clock.now();
    }
  }

  @Test
  void theCollaboratorIsMockedInjectedAndItsCallVerified() {
    ClassLoader loader = getClass().getClassLoader();
    ClassType cut = (ClassType) TirMethod.of(Stamp.class);
    // As the scenarios decide for unit tests (Spring integration tests off).
    MockingDecisionAdapter decider = new MockingDecisionAdapter(new ContextMockingPolicy());
    MockitoAttribute attribute = MockitoAttribute.create(
        SpringFactoryRegistry.create(cut, SpringProxy.create(loader).getSpringFactories()), cut,
        type -> type.runtimeClass().map(c -> decider.shouldMock(c, true)).orElse(false));
    assertEquals(1, attribute.getMocks().size());

    ValueRegistry values = new MockitoInjector(loader)
        .createContext(attribute, getClass().getPackageName(), null);
    Stamp stamp = (Stamp) values.lookup(new Dependency(cut, null));
    assertEquals("t0", stamp.stamp());
    assertTrue(Mockito.mockingDetails(stamp.clock).isMock());
    Mockito.verify(stamp.clock).now();
  }
}
