package com.zalviren.tir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.act.results.ActResult;
import com.zalviren.tir.steps.assertion.AssertEquals;
import com.zalviren.tir.steps.mock.MockInstance;
import com.zalviren.tir.steps.mock.MockInstanceMethod;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.loading.LoadContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test built in code: a mocked collaborator, a constructor call, a method call on its result
 * with arguments, and an assertion on what it returns; checked by the rules of a well-formed test.
 */
class TestModelTest {

  private final ClassBuilder builder =
      new ClassBuilder(new LoadContext(TestModelTest.class.getClassLoader()));

  @Test
  void stepsComeAfterTheirOperandsAndMocksBeforeTheAct() throws Exception {
    final MockInstance collaborator = new MockInstance(TypeInfo.of(Callable.class));
    final Literal hello = builder.literal("hello");
    final MockInstanceMethod stub = ClassBuilder.mockInstance(
        MethodRef.of(Callable.class.getMethod("call")), collaborator,
        Collections.emptyList(), new ActResult(hello));
    final ActStep list = builder.construct(ArrayList.class, "()V");
    final Literal element = builder.literal(Object.class, collaborator);
    final ActStep add =
        builder.invoke(MethodRef.of(List.class.getMethod("add", Object.class)), list, element);
    final Literal expected = builder.literal(boolean.class, true);
    final AssertEquals check =
        new AssertEquals(TypeInfo.of(void.class), expected, add, null, null);
    assertEquals(TypeInfo.of(boolean.class), add.getType());
    assertEquals(Arrays.asList(list, element), add.getOperands());

    // The spec names the steps out of order: the call before its receiver and argument.
    final TirSpec spec = builder.build(
        Arrays.asList(collaborator, hello, stub, add, expected, check),
        add, new TreeSet<>(), new ArrayList<>(), add.getTarget());
    assertThrows(TirException.class, spec::validate);

    final TirSpec normal = spec.normalize();
    normal.validate();
    assertEquals(Arrays.asList(collaborator, hello, stub, list, element, add, expected, check),
        normal.getSteps());

    final List<Step> mockAfterAct = new ArrayList<>(normal.getSteps());
    mockAfterAct.remove(stub);
    mockAfterAct.add(stub);
    assertThrows(TirException.class, () -> normal.withSteps(mockAfterAct).validate());
  }

  @Test
  void aWriterForAStepWritesAfterItAndCanTakeItsPlace() throws Exception {
    final ActStep list = builder.construct(ArrayList.class, "()V");
    final InvocationStep size = (InvocationStep) builder.invoke(
        MethodRef.of(List.class.getMethod("size")), list);
    final TestCase test = sizeOf(list, size);

    final TestWriter writer = TestCaseWriter.forStep(test, list);
    final Step element = writer.literal("x");
    final Step added = writer.invoke(
        ExecutableInvocation.of(List.class.getMethod("add", Object.class)), list, element);
    assertEquals(Arrays.asList(list, element, added, size), test.getSteps().getSteps());

    // The call on the list takes the list's place for the steps after it.
    writer.replace(list, added);
    assertEquals(added, size.getReceiver());
    assertEquals(list, ((InvocationStep) added).getReceiver());
  }

  @Test
  void aReplacementBuiltFromTheStepLeavesItsOwnPartsOnTheStep() throws Exception {
    final ActStep list = builder.construct(ArrayList.class, "()V");
    final InvocationStep size = (InvocationStep) builder.invoke(
        MethodRef.of(List.class.getMethod("size")), list);
    final TestCase test = sizeOf(list, size);

    // new ArrayList<>(list), then Collections.unmodifiableList of that copy, takes the list's place.
    final TestWriter writer = TestCaseWriter.forStep(test, list);
    final Step copy = writer.construct(
        ExecutableInvocation.of(ArrayList.class.getConstructor(java.util.Collection.class)), list);
    final Step view = writer.invokeStatic(
        ExecutableInvocation.of(Collections.class.getMethod("unmodifiableList", List.class)), copy);
    writer.replace(list, view);
    assertEquals(view, size.getReceiver());
    assertEquals(Collections.singletonList(list), copy.getOperands());
  }

  /** A test whose act is the size of the list. */
  private static TestCase sizeOf(final ActStep list, final InvocationStep size) {
    final ClassLoaderTypes types = new ClassLoaderTypes(TestModelTest.class.getClassLoader());
    return new TestCase(TestEnvironment.of(types),
        new TestUnit(size.getMethod(), new UnitInfo(null)),
        new TestClassRef(ClassName.of("p.ListTest"), null),
        Arrays.asList(list, size), Collections.singletonList(size));
  }

  @Test
  void aSpecWrittenAsJsonLoadsAsTheSameSteps(@TempDir final Path dir) throws Exception {
    final MockInstance collaborator = new MockInstance(TypeInfo.of(Callable.class));
    final ActStep list = builder.construct(ArrayList.class, "()V");
    final Literal element = builder.literal(Object.class, null);
    final ActStep add =
        builder.invoke(MethodRef.of(List.class.getMethod("add", Object.class)), list, element);
    final Literal expected = builder.literal(boolean.class, true);
    final TirSpec spec = builder.build(Arrays.asList(collaborator, list, element, add, expected,
        new AssertEquals(TypeInfo.of(void.class), expected, add, null, null)),
        add, new TreeSet<>(), new ArrayList<>(), add.getTarget());

    final Path file = dir.resolve("test.json");
    Files.write(file, TirJson.toJson(spec).toJSONString().getBytes(StandardCharsets.UTF_8));
    final TirSpec loaded =
        TirLoader.load(file.toString(), new LoadContext(TestModelTest.class.getClassLoader()));

    assertEquals(shape(spec.getSteps()), shape(loaded.getSteps()));
    assertEquals(spec.getSteps().indexOf(spec.getAct()), loaded.getSteps().indexOf(loaded.getAct()));
  }

  /** Each step's kind and type with the positions of its operands. */
  private static List<String> shape(final List<Step> steps) {
    final List<String> shape = new ArrayList<>();
    for (final Step step : steps) {
      final List<Integer> operands = new ArrayList<>();
      step.getOperands().forEach(operand -> operands.add(steps.indexOf(operand)));
      shape.add(step.kind() + " " + step.getType() + " " + operands);
    }
    return shape;
  }
}
