package com.zalviren.analysis.testability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zalviren.advice.ClassHierarchy;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TestabilityClassifierTest {

  private static final Object ANONYMOUS = new Object() {};

  abstract static class Shape {
    private int sides;

    Shape(int sides) {
      this.sides = sides;
    }

    abstract double area();

    int describe() {
      return sides * 2;
    }

    private void neverCalled() {}

    public static void main(String[] args) {}
  }

  static class Bean {
    private String name;

    private int size;

    String getName() {
      return name;
    }

    void setName(String name) {
      this.name = name;
    }

    void setSize(int size) {
      if (size < 0) {
        throw new IllegalArgumentException();
      }
      this.size = size;
    }

    int nameLength() {
      return name.length();
    }
  }

  private static Map<NameAndDescriptor, TestabilityReason> classify(Class<?> type) {
    ClassHierarchy hierarchy = new ClassHierarchy(TestabilityClassifierTest.class.getClassLoader());
    return new TestabilityClassifier(
        type.getName(), hierarchy.find(type.getName()).get(), hierarchy).classifyMethods();
  }

  private static String advice(Map<NameAndDescriptor, TestabilityReason> reasons, String name,
      String descriptor) {
    return reasons.get(NameAndDescriptor.create(name, descriptor)).getTestabilityException()
        .getFallbackMessage();
  }

  @Test
  void methodsOfAClassThatCannotBeTestedAsItIsGetTheirAdvice() {
    Map<NameAndDescriptor, TestabilityReason> reasons = classify(Shape.class);
    assertEquals("Abstract or interface method", advice(reasons, "<init>", "(I)V"));
    assertEquals("Abstract or interface method", advice(reasons, "area", "()D"));
    assertEquals("Non-abstract instance method in abstract class without implementation",
        advice(reasons, "describe", "()I"));
    assertEquals("Private and never called", advice(reasons, "neverCalled", "()V"));
    assertEquals("Main method", advice(reasons, "main", "([Ljava/lang/String;)V"));
    TestabilityMessage anonymous = classify(ANONYMOUS.getClass())
        .get(NameAndDescriptor.create("<init>", "()V")).getTestabilityException();
    assertEquals("In anonymous inner class", anonymous.getFallbackMessage());
    assertFalse(anonymous.consideredTestable());
  }

  @Test
  void trivialGettersSettersAndConstructorsAreFoundButNotMethodsThatDoMore() {
    Map<NameAndDescriptor, TestabilityReason> reasons = classify(Bean.class);
    assertEquals(TestabilityReason.TrivialConstructor,
        reasons.get(NameAndDescriptor.create("<init>", "()V")));
    assertEquals(TestabilityReason.TrivialGetter,
        reasons.get(NameAndDescriptor.create("getName", "()Ljava/lang/String;")));
    assertEquals(TestabilityReason.TrivialSetter,
        reasons.get(NameAndDescriptor.create("setName", "(Ljava/lang/String;)V")));
    assertEquals(TestabilityReason.ShouldBeTested,
        reasons.get(NameAndDescriptor.create("setSize", "(I)V")));
    assertEquals(TestabilityReason.ShouldBeTested,
        reasons.get(NameAndDescriptor.create("nameLength", "()I")));
  }
}
