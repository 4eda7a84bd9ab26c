package com.zalviren.analysis.value;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;

class AdderSetterFinderTest {

  private final AtomicLong total = new AtomicLong();

  public void addAll(long amount) {
    total.addAndGet(amount);
  }

  @Test
  void findsTheFieldWhoseCallReturnsALong() throws Exception {
    ClassNode node = new ClassNode();
    try (InputStream in = getClass().getResourceAsStream("AdderSetterFinderTest.class")) {
      new ClassReader(in).accept(node, 0);
    }
    MethodNode addAll = node.methods.stream().filter(m -> m.name.equals("addAll")).findFirst().get();
    AdderSetterFinder finder = new AdderSetterFinder();
    new Analyzer<>(finder).analyze(node.name, addAll);
    assertEquals(Optional.of("total"), finder.getFieldName());
  }
}
