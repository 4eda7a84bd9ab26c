package com.zalviren.analysis.classfile.names;

import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * The names of the parameters of a method, read from its class file: from the MethodParameters
 * attribute if the class was compiled with it, else from the local variable table.
 */
public final class ParameterNames {

  private ParameterNames() {
  }

  /**
   * @param clazz the class that declares the method
   * @param methodName the name of the method, {@code <init>} for a constructor
   * @param descriptor the JVM descriptor of the method
   * @return the names in order, or null if the class file holds none or cannot be read
   */
  @Nullable
  public static List<String> lookup(final Class<?> clazz, final String methodName,
      final String descriptor) {
    final String resource = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1) + ".class";
    try (InputStream in = clazz.getResourceAsStream(resource)) {
      if (in == null) {
        return null;
      }
      final Collector collector = new Collector(methodName, descriptor);
      new ClassReader(in).accept(collector, 0);
      return collector.names();
    } catch (final IOException | RuntimeException e) {
      return null;
    }
  }

  private static final class Collector extends ClassVisitor {
    private final String methodName;
    private final String descriptor;
    private final List<String> declared = new ArrayList<>();
    private final TreeMap<Integer, String> locals = new TreeMap<>();
    private boolean isStatic;
    private boolean found;

    Collector(final String methodName, final String descriptor) {
      super(Opcodes.ASM9);
      this.methodName = methodName;
      this.descriptor = descriptor;
    }

    @Override
    public MethodVisitor visitMethod(final int access, final String name, final String desc,
        final String signature, final String[] exceptions) {
      if (!name.equals(methodName) || !desc.equals(descriptor)) {
        return null;
      }
      found = true;
      isStatic = (access & Opcodes.ACC_STATIC) != 0;
      return new MethodVisitor(Opcodes.ASM9) {
        @Override
        public void visitParameter(final String parameterName, final int parameterAccess) {
          declared.add(parameterName);
        }

        @Override
        public void visitLocalVariable(final String variableName, final String variableDescriptor,
            final String variableSignature, final Label start, final Label end, final int index) {
          locals.putIfAbsent(index, variableName);
        }
      };
    }

    @Nullable
    List<String> names() {
      final Type[] parameters = Type.getArgumentTypes(descriptor);
      if (!found) {
        return null;
      }
      if (declared.size() == parameters.length && !declared.contains(null)) {
        return declared;
      }
      final List<String> names = new ArrayList<>();
      int slot = isStatic ? 0 : 1;
      for (final Type parameter : parameters) {
        final String name = locals.get(slot);
        if (name == null) {
          return null;
        }
        names.add(name);
        slot += parameter.getSize();
      }
      return names.isEmpty() && parameters.length > 0 ? null : names;
    }
  }
}
