package com.zalviren.cover.codegen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.classloading.InMemoryClassLoader;
import com.zalviren.cover.commons.reflect.ClassName;
import org.junit.jupiter.api.Test;

/** A fake test class is defined from its description and runs as a class of the JVM. */
class FakeTestClassTest {

  /** A superclass with a no-argument constructor, as a runner base class has. */
  public static class Base {
  }

  @Test
  void theDefaultConstructorOfASubclassCallsItsSuperclassConstructor() throws Exception {
    Class<?> defined = new FakeTestClass()
        .setSuperClass(ClassName.of(Base.class))
        .withDefaultConstructor()
        .defineClass(InMemoryClassLoader.ofUrlsWithParent(getClass().getClassLoader()));
    assertTrue(defined.getConstructor().newInstance() instanceof Base);
  }
}
