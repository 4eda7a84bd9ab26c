package com.zalviren.analysis.advice.parameters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LocalVariableNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ParameterNode;
import java.util.List;
import org.junit.jupiter.api.Test;

class ParameterNameReaderTest {

  @Test
  void flagsOnlyMethodParametersFallBackToTheLocalVariableTable() {
    MethodNode constructor = new MethodNode(0, "<init>", "(Ldemo/Outer;I)V", null, null);
    constructor.parameters = List.of(
        new ParameterNode(null, Opcodes.ACC_MANDATED), new ParameterNode(null, 0));
    LabelNode start = new LabelNode();
    LabelNode end = new LabelNode();
    constructor.localVariables = List.of(
        new LocalVariableNode("this", "Ldemo/Outer$Inner;", null, start, end, 0),
        new LocalVariableNode("this$0", "Ldemo/Outer;", null, start, end, 1),
        new LocalVariableNode("size", "I", null, start, end, 2));
    assertEquals(List.of("this$0", "size"),
        ParameterNameReader.readNames(ClassName.of("demo.Outer$Inner"), constructor));
  }
}
