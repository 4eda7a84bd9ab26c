package com.zalviren.analysis.advice.parameters;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** Reads the names of the parameters of a method from its class file. */
public final class ParameterNameReader {

  private ParameterNameReader() {}

  /**
   * The parameter names, in order, from the MethodParameters attribute when it names every
   * parameter, else from the local variable table; null when the class file has neither (compiled
   * without debug information).
   *
   * @param onClass the class declaring the method
   * @param method the method
   */
  @Nullable
  public static List<String> readNames(ClassName onClass, MethodNode method) {
    if (method.parameters != null
        && method.parameters.stream().allMatch(parameter -> parameter.name != null)) {
      return method.parameters.stream().map(parameter -> parameter.name)
          .collect(Collectors.toList());
    }
    if (method.localVariables == null) {
      return null;
    }
    List<String> names = new ArrayList<>();
    int slot = (method.access & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
    for (Type parameter : Type.getArgumentTypes(method.desc)) {
      int index = slot;
      String name = method.localVariables.stream()
          .filter(variable -> variable.index == index)
          .map(variable -> variable.name)
          .findFirst()
          .orElse(null);
      if (name == null) {
        return null;
      }
      names.add(name);
      slot += parameter.getSize();
    }
    return names;
  }
}
