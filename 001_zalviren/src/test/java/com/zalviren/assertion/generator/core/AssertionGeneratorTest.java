package com.zalviren.assertion.generator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestUnit;
import com.zalviren.tir.UnitInfo;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.step.base.ComparisonAssertionStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.loading.LoadContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** The assertions written after replaying a test: on the returned value, or on the observers. */
class AssertionGeneratorTest {

  /** A class under test with a branch, a state change and two observers. */
  public static final class Account {
    private final String owner;
    private int balance;

    public Account(String owner) {
      this.owner = owner;
    }

    public String getOwner() {
      return owner;
    }

    public int getBalance() {
      return balance;
    }

    public void deposit(int amount) {
      if (amount <= 0) {
        throw new IllegalArgumentException("amount");
      }
      balance += amount;
    }

    public int fee(int amount) {
      return amount > 100 ? 2 : 0;
    }
  }

  private final ClassLoader loader = getClass().getClassLoader();
  private final ClassBuilder builder = new ClassBuilder(new LoadContext(loader));
  private final MethodIndex index =
      new MethodIndex(loader, List.of(Account.class.getName()), new MethodSpecification());

  /** Replays a new account, then the call of the method with the amount, and adds assertions. */
  private List<String> assertionsAfter(String method, int amount) throws Exception {
    ActStep account = builder.construct(Account.class, "(Ljava/lang/String;)V",
        builder.literal("ann"));
    ActStep call = builder.invoke(MethodRef.of(Account.class.getMethod(method, int.class)),
        account, builder.literal(amount));
    TestCase test = new TestCase(TestEnvironment.of(new ClassLoaderTypes(loader)),
        new TestUnit(((InvocationStep) call).getMethod(), new UnitInfo(null)),
        new TestClassRef(ClassName.of("p.AccountTest"), null),
        Arrays.asList(account, call), Collections.singletonList(call));
    TestCase done = new AssertionGenerator(index, AssertionContext.create(test, index)).generate(
        test, Collections.emptySet(), true, null, 10_000, AssertionOptions.defaults(),
        Account.class.getName(), new AssertionRecorder(AssertionOptions.defaults()));
    return done.getStatements().stream()
        .filter(ComparisonAssertionStep.class::isInstance)
        .map(ComparisonAssertionStep.class::cast)
        .map(check -> describe(check.getActual()) + " == " + ((ValueStep) check.expected()).value())
        .collect(Collectors.toList());
  }

  private static String describe(Step actual) {
    return ((InvocationStep) actual).getMethod().getName();
  }

  @Test
  void returnedValueIsAssertedForTheBranchTaken() throws Exception {
    assertEquals(List.of("fee == 2", "getBalance == 0", "getOwner == ann"),
        assertionsAfter("fee", 150));
    assertEquals(List.of("fee == 0", "getBalance == 0", "getOwner == ann"),
        assertionsAfter("fee", 5));
  }

  @Test
  void stateChangeIsAssertedThroughObserversAndAThrowingCallGetsNone() throws Exception {
    assertEquals(List.of("getBalance == 5", "getOwner == ann"), assertionsAfter("deposit", 5));
    assertEquals(List.of(), assertionsAfter("deposit", -1));
  }
}
