package com.zalviren.analysis.size;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;

class FactoryFinderTest {

  static Object make() {
    return new Object();
  }

  static Object makeOrGiven(boolean fresh, Object given) {
    return fresh ? new Object() : given;
  }

  private static boolean isNew(String method) throws Exception {
    ClassNode node = new ClassNode();
    try (InputStream in = FactoryFinderTest.class.getResourceAsStream("FactoryFinderTest.class")) {
      new ClassReader(in).accept(node, 0);
    }
    MethodNode found = node.methods.stream().filter(m -> m.name.equals(method)).findFirst().get();
    FactoryFinder finder = new FactoryFinder();
    new Analyzer<>(finder).analyze(node.name, found);
    return finder.isNew();
  }

  @Test
  void onlyAMethodReturningANewObjectOnEveryPathIsAFactory() throws Exception {
    assertTrue(isNew("make"));
    assertFalse(isNew("makeOrGiven"));
  }
}
