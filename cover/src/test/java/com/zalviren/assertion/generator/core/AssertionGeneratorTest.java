package com.zalviren.assertion.generator.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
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
import com.zalviren.tir.step.mock.CreateMockStep;
import com.zalviren.tir.step.mock.VerifyMockStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;
import com.zalviren.tir2jdt.SourceGenerator;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

    public boolean isClosed() {
      return false;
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

  /** A collaborator with a varargs method, and a class that calls it with three lines. */
  public interface Sink {
    void write(String... lines);
  }

  public static final class Logbook {
    private final Sink sink;

    public Logbook(Sink sink) {
      this.sink = sink;
    }

    public void log() {
      sink.write("a", "b", "c");
    }
  }

  private final ClassLoader loader = getClass().getClassLoader();
  private final ClassBuilder builder = new ClassBuilder(new LoadContext(loader));
  private final MethodIndex index =
      new MethodIndex(loader, List.of(Account.class.getName()), new MethodSpecification());

  /** Replays a new account, then the call of the method with the amount, and adds assertions. */
  private List<String> assertionsAfter(String method, int amount) throws Exception {
    return assertions(withAssertions(method, amount, AssertionOptions.defaults(),
        new AssertionRecorder(AssertionOptions.defaults())));
  }

  private static List<String> assertions(TestCase test) {
    return test.getStatements().stream()
        .filter(ComparisonAssertionStep.class::isInstance)
        .map(ComparisonAssertionStep.class::cast)
        .map(check -> describe(check.getActual()) + " == " + ((ValueStep) check.expected()).value())
        .collect(Collectors.toList());
  }

  private TestCase withAssertions(String method, int amount, AssertionOptions options,
      AssertionRecorder recorder) throws Exception {
    Step owner = builder.literal("ann");
    Step value = builder.literal(amount);
    ActStep account = builder.construct(Account.class, "(Ljava/lang/String;)V", owner);
    ActStep call = builder.invoke(MethodRef.of(Account.class.getMethod(method, int.class)),
        account, value);
    TestCase test = new TestCase(TestEnvironment.of(new ClassLoaderTypes(loader)),
        new TestUnit(((InvocationStep) call).getMethod(), new UnitInfo(null)),
        new TestClassRef(ClassName.of("p.AccountTest"), null),
        Arrays.asList(owner, account, value, call), Collections.singletonList(call));
    return new AssertionGenerator(index, AssertionContext.create(test, index)).generate(
        test, Collections.emptySet(), true, null, 10_000, options, Account.class.getName(),
        recorder);
  }

  @Test
  void observersMatchingAPatternAndFalseLiteralsAreLeftUnasserted() throws Exception {
    MethodPatternFilter owner = MethodPatternFilter.of(List.of(Pattern.compile("^getOwner$")));
    assertEquals(List.of("getBalance == 5"), assertions(
        withAssertions("deposit", 5, owner, new BooleanLiteralAssertionFilter(owner))));
  }

  @Test
  void theSourceWriterPrintsTheAssertions(@TempDir Path dir) throws Exception {
    String source = SourceGenerator.generate(
        Configuration.buildConfiguration(dir, Classpath.parseClasspath(dir.toString()))
            .withEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5),
        withAssertions("deposit", 5, AssertionOptions.defaults(),
            new AssertionRecorder(AssertionOptions.defaults())));
    assertTrue(source.contains("thisObj.deposit(amount);"), source);
    assertTrue(source.contains("assertEquals(5, thisObj.getBalance());"), source);
    assertTrue(source.contains("assertEquals(\"ann\", thisObj.getOwner());"), source);
  }

  @Test
  void aVarargsCallOfAMockIsVerifiedWithOneMatcherForEachParameter() throws Exception {
    CreateMockStep sink = new CreateMockStep(TypeInfo.of(Sink.class));
    ActStep logbook = builder.construct(Logbook.class, "(L" + Sink.class.getName().replace('.', '/')
        + ";)V", sink);
    ActStep call = builder.invoke(MethodRef.of(Logbook.class.getMethod("log")), logbook);
    TestCase test = new TestCase(TestEnvironment.of(new ClassLoaderTypes(loader)),
        new TestUnit(((InvocationStep) call).getMethod(), new UnitInfo(null)),
        new TestClassRef(ClassName.of("p.LogbookTest"), null),
        Arrays.asList(sink, logbook, call), Collections.singletonList(call));
    new AssertionGenerator(index, AssertionContext.create(test, index)).generate(test, false, null,
        10_000);
    VerifyMockStep verify = (VerifyMockStep) test.getStatements().get(3);
    assertEquals("write", verify.method().getName());
    assertEquals(1, verify.argumentMatchers().size());
  }

  private static String describe(Step actual) {
    return ((InvocationStep) actual).getMethod().getName();
  }

  @Test
  void returnedValueIsAssertedForTheBranchTaken() throws Exception {
    assertEquals(List.of("fee == 2", "getBalance == 0", "getOwner == ann", "isClosed == false"),
        assertionsAfter("fee", 150));
    assertEquals(List.of("fee == 0", "getBalance == 0", "getOwner == ann", "isClosed == false"),
        assertionsAfter("fee", 5));
  }

  @Test
  void stateChangeIsAssertedThroughObserversAndAThrowingCallGetsNone() throws Exception {
    assertEquals(List.of("getBalance == 5", "getOwner == ann", "isClosed == false"),
        assertionsAfter("deposit", 5));
    assertEquals(List.of(), assertionsAfter("deposit", -1));
  }
}
