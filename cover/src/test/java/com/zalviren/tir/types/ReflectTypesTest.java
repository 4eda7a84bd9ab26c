package com.zalviren.tir.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.tir.term.executable.Term;
import java.lang.reflect.Type;
import java.util.List;
import org.junit.jupiter.api.Test;

class ReflectTypesTest {

  static List<? extends Number> numbers() {
    return null;
  }

  static List<String>[] lists() {
    return null;
  }

  @Test
  void genericArrayEqualsTheReflectedOneAndHasItsName() throws Exception {
    final Type reflected = ReflectTypesTest.class.getDeclaredMethod("lists").getGenericReturnType();
    final Type converted = ReflectTypes.toReflectType(Term.of(reflected));
    assertEquals(converted, reflected);
    assertEquals(reflected.hashCode(), converted.hashCode());
    assertEquals("java.util.List<java.lang.String>[]", converted.getTypeName());
  }

  @Test
  void wildcardArgumentEqualsTheReflectedOne() throws Exception {
    final Type reflected = ReflectTypesTest.class.getDeclaredMethod("numbers").getGenericReturnType();
    final Type converted = ReflectTypes.toReflectType(Term.of(reflected));
    assertEquals(converted, reflected);
    assertEquals(reflected.hashCode(), converted.hashCode());
  }
}
