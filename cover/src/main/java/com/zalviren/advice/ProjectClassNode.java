package com.zalviren.advice;

import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import javax.annotation.Nullable;

/**
 * A class of the project under test, read from its class file, that also knows the class declaring
 * it when it is a member class.
 */
public class ProjectClassNode extends ClassNode {

  /** Internal name of the declaring class of a member class; null for other classes. */
  @Nullable public String outerName;

  public ProjectClassNode() {
    super(Opcodes.ASM9);
  }

  /** Reads a class file, keeping code, debug information and frames. */
  public static ProjectClassNode read(byte[] classFile) {
    ProjectClassNode node = new ProjectClassNode();
    new ClassReader(classFile).accept(node, 0);
    // The InnerClasses attribute lists the class itself when it is nested; anonymous and local
    // classes have no declaring class there.
    node.outerName = node.innerClasses.stream()
        .filter(inner -> inner.name.equals(node.name))
        .findFirst()
        .map(inner -> inner.outerName)
        .orElse(null);
    return node;
  }
}
