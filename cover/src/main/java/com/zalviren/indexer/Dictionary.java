package com.zalviren.indexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The constant values that a class's code and fields hold, per type, each value once in the order
 * first met.
 */
public final class Dictionary {

  /** The types of constants, with the class of their values. */
  public enum Type {
    BYTE(byte.class),
    SHORT(short.class),
    CHAR(char.class),
    INT(int.class),
    LONG(long.class),
    FLOAT(float.class),
    DOUBLE(double.class),
    STRING(String.class);

    private final Class<?> valueClass;

    Type(Class<?> valueClass) {
      this.valueClass = valueClass;
    }

    static Type of(Class<?> valueClass) {
      for (Type type : values()) {
        if (type.valueClass == valueClass) {
          return type;
        }
      }
      throw new IllegalArgumentException("No constants of type " + valueClass);
    }
  }

  private static final Dictionary EMPTY = new Dictionary(new EnumMap<>(Type.class));

  private final Map<Type, List<?>> values;

  public Dictionary(Map<Type, List<?>> values) {
    this.values = values;
  }

  public static Dictionary empty() {
    return EMPTY;
  }

  /** The constants of the class; empty for a null class. */
  public static Dictionary fromClassNode(ClassNode node) {
    if (node == null) {
      return empty();
    }
    Map<Type, Set<Object>> found = new EnumMap<>(Type.class);
    for (FieldNode field : node.fields) {
      if (field.value != null) {
        add(found, fieldType(field.desc), field.value);
      }
    }
    for (MethodNode method : node.methods) {
      for (AbstractInsnNode insn : method.instructions) {
        if (insn instanceof LdcInsnNode) {
          Object value = ((LdcInsnNode) insn).cst;
          add(found, ldcType(value), value);
        } else if (insn.getOpcode() == Opcodes.BIPUSH) {
          add(found, Type.BYTE, (byte) ((IntInsnNode) insn).operand);
        } else if (insn.getOpcode() == Opcodes.SIPUSH) {
          add(found, Type.SHORT, (short) ((IntInsnNode) insn).operand);
        }
      }
    }
    Map<Type, List<?>> values = new EnumMap<>(Type.class);
    found.forEach((type, set) -> values.put(type, new ArrayList<>(set)));
    return new Dictionary(values);
  }

  private static Type fieldType(String descriptor) {
    switch (descriptor) {
      case "B": return Type.BYTE;
      case "S": return Type.SHORT;
      case "C": return Type.CHAR;
      case "J": return Type.LONG;
      case "F": return Type.FLOAT;
      case "D": return Type.DOUBLE;
      case "Ljava/lang/String;": return Type.STRING;
      default: return Type.INT;
    }
  }

  private static Type ldcType(Object value) {
    if (value instanceof String) return Type.STRING;
    if (value instanceof Long) return Type.LONG;
    if (value instanceof Float) return Type.FLOAT;
    if (value instanceof Double) return Type.DOUBLE;
    if (value instanceof Integer) return Type.INT;
    return null; // class, handle and dynamic constants are no values
  }

  /** Field values of byte, short, char and boolean fields come as Integers: they are narrowed. */
  private static void add(Map<Type, Set<Object>> found, Type type, Object value) {
    if (type == null) {
      return;
    }
    Object typed = value;
    if (value instanceof Integer) {
      int i = (Integer) value;
      typed = type == Type.BYTE ? (Object) (byte) i
          : type == Type.SHORT ? (Object) (short) i
          : type == Type.CHAR ? (Object) (char) i
          : value;
    }
    found.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(typed);
  }

  /** The constants of the type, or null when the class holds none. */
  @SuppressWarnings("unchecked")
  public <T> List<T> get(Class<T> valueClass) {
    List<?> list = values.get(Type.of(valueClass));
    return list == null ? null : (List<T>) Collections.unmodifiableList(list);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Dictionary && values.equals(((Dictionary) other).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
