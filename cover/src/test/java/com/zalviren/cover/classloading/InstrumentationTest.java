package com.zalviren.cover.classloading;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.agent.Agent;
import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.cover.agent.UnboundedLoopException;
import com.zalviren.cover.agent.common.AgentLogLevel;
import com.zalviren.cover.agent.common.AgentLogging;
import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.agent.coverage.CoverageRuntime;
import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.agent.defender.Capability;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.classloading.InstrumentationRegistry.InstrumentationGroup;
import com.zalviren.cover.classloading.clock.ClockTransformer;
import com.zalviren.cover.classloading.fuzzing.FuzzingTransformer;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.cover.spi.resolution.ResolutionResult;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.values.RecordedValueCandidates;
import com.zalviren.fuzztest.values.RecordedValuesStore;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.InvocationResult;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestEnvironment;
import com.zalviren.tir.TestUnit;
import com.zalviren.tir.UnitInfo;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.target.ref.TestClassRef;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.replay.ReplayRunner;
import com.zalviren.tir.replay.ReplayRunner.RecordMode;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.loading.LoadContext;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a class of code under test as the FUZZTEST steps instrument it and an in-memory class loader
 * defines it, alone and through the parts of the program that its runtimes report to (a sandboxed
 * session, a replay, a timed run). The clock step is left out: its table is an encrypted resource
 * that this build does not have, and without it the step fails every class it is given.
 */
class InstrumentationTest {

  static final String REFUSED = "Sandboxing policy violation. Reason: User code tried ";

  @TempDir static Path dir;
  static Class<?> target;

  static final String SOURCE = String.join("\n",
      "package demo;",
      "public class Target {",
      "  public int field;",
      "  public static int sign(int x) { if (x > 0) { return 1; } return -1; }",
      "  public static void spin() { int i = 0; while (true) { i++; } }",
      "  public static void sleepAlways() {",
      "    while (true) { try { Thread.sleep(10); } catch (InterruptedException e) { } } }",
      "  public static void write(java.io.File f) throws Exception {",
      "    new java.io.FileOutputStream(f).close(); }",
      "  public static boolean delete(java.io.File f) { return f.delete(); }",
      "  public static void exit() { System.exit(3); }",
      "  public static boolean code(String s) { return s.matches(\"[a-z]+[0-9]\"); }",
      "  public void change(java.util.List<Object> list, StringBuilder text,",
      "      java.util.concurrent.atomic.AtomicInteger count) {",
      "    list.add(text.append('x').toString()); count.incrementAndGet(); field = count.get(); }",
      "  public static int fill(java.io.Reader in, java.nio.CharBuffer out) throws Exception {",
      "    return in.read(out); }",
      "}");

  @BeforeAll
  static void instrumentTarget() throws Exception {
    Path src = Files.createDirectories(dir.resolve("src/demo"));
    Files.writeString(src.resolve("Target.java"), SOURCE);
    Path classes = Files.createDirectories(dir.resolve("classes"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(
        null, null, null, "-d", classes.toString(), src.resolve("Target.java").toString()));
    InMemoryClassLoader loader = InMemoryClassLoader.ofUrls(classes.toUri().toURL());
    List<InstrumentationStep> steps = InstrumentationGroup.FUZZTEST.getInstrumentationSteps()
        .stream().filter(step -> step != ClockTransformer.INSTANCE).collect(Collectors.toList());
    byte[] bytes = new InstrumentingTransformer(steps).transform(loader, "demo/Target", null, null,
        Files.readAllBytes(classes.resolve("demo/Target.class")));
    assertNotNull(bytes);
    target = loader.defineInstrumentedClass("demo.Target", bytes, false);
  }

  @AfterEach
  void resetRuntimes() {
    CoverageRuntime.disableCoverage();
    com.zalviren.cover.agent.defender.Runtime.makePermissive();
    ThreadStoppingAndExceptionHandlingRuntime.updateBackEdgeCountLimit(Integer.MAX_VALUE);
    ThreadStoppingAndExceptionHandlingRuntime.setThreadStoppingPredicate(() -> false);
  }

  @Test
  void edgeCoverageOfEachRunIsRecorded() throws Exception {
    EdgeCoverage positive = coverageOf(1);
    EdgeCoverage negative = coverageOf(-1);
    assertFalse(positive.isEmpty());
    assertNotEquals(Set.copyOf(toList(positive)), Set.copyOf(toList(negative)));
    CoverageRuntime.enableCoverage(type -> false);
    call("sign", 1);
    assertTrue(EdgeCoverageRuntime.getPathCounters().isEmpty(), "filtered out");
  }

  @Test
  void runawayThreadsAreStopped() throws Exception {
    ThreadStoppingAndExceptionHandlingRuntime.updateBackEdgeCountLimit(10_000);
    Throwable spun = inThread("spin", thread -> { });
    assertInstanceOf(ThreadDeath.class, spun);
    assertInstanceOf(UnboundedLoopException.class, spun.getCause());

    // The loop swallows the interruption; its catch block stops it once stopping is asked for.
    ThreadStoppingAndExceptionHandlingRuntime.setThreadStoppingPredicate(() -> true);
    assertInstanceOf(ThreadDeath.class, inThread("sleepAlways", Thread::interrupt));
  }

  @Test
  void aSandboxedSessionRefusesWhatTheCodeUnderTestMayNotDo() throws Exception {
    File file = dir.resolve("sandboxed").toFile();
    Configuration configuration = Configuration.buildConfiguration(dir,
        Classpath.parseClasspath(dir.resolve("classes").toString()))
        .withObserverMethodSpecification(new MethodSpecification());
    try (FuzzTestSession session = FuzzTestSession.create(configuration, dir.toString())) {
      assertEquals(REFUSED + "creating a file (file.create: "
          + "java.io.FileOutputStream.<init>:(Ljava/io/File;)V)", refusal("write", file));
      assertEquals(REFUSED + "exiting the JVM (system.exit: java.lang.System.exit:(I)V)",
          refusal("exit"));
      assertFalse(file.exists());
      try (UserCodeExecutionPolicy.Relaxation relaxed =
          new UserCodeExecutionPolicy.RelaxPermissionsForSpringStartup()) {
        call("write", file);
      }
      assertEquals(REFUSED + "deleting (file.delete: java.io.File.delete:()Z)",
          refusal("delete", file));
    }
    assertEquals(true, call("delete", file));
  }

  @Test
  void aReplayRecordsThePatternsTheCodeComparesWithAndItsCoverageTrace() throws Exception {
    ClassLoaderTypes types = new ClassLoaderTypes(target.getClassLoader());
    ClassBuilder builder = new ClassBuilder(new LoadContext(target.getClassLoader()));
    Step input = builder.literal("abc1");
    InvocationStep act = (InvocationStep) builder.invokeStatic(
        MethodRef.of(target.getMethod("code", String.class)), input);
    TestCase test = new TestCase(TestEnvironment.of(types), new TestUnit(act.getMethod(),
        new UnitInfo(null)), new TestClassRef(ClassName.of("demo.TargetTest"), null),
        List.of(input, act), List.of(act));
    TestScenario scenario = new TestScenario(test.getEnvironment(), test.getTarget(),
        type -> type == target);
    Agent.parseAgentOptions(
        new String[] {"trace", "debug-output-dir=" + dir, "save-coverage-logs"});
    try {
      for (int run = 0; run < 2; run++) {
        ReplayRunner.run(test, test.getEnvironment(), scenario, RecordMode.DONT_RECORD, true,
            false, true);
      }
    } finally {
      AgentLogging.agentLogLevel = AgentLogLevel.NONE;
    }
    assertEquals("[[a-z]+[0-9]]", scenario.getRecordedValues().patternValues.toString());
    RecordedValuesStore store = new RecordedValuesStore();
    store.store(test, scenario.getRecordedValues());
    List<?> candidates = new RecordedValueCandidates(store, types, 8).provide(
        TypeFactory.classType(String.class), new ResolutionResult() {
          public boolean isResolved() {
            return true;
          }

          public List<String> getNames() {
            return null;
          }

          public InvocationResult getTestCase() {
            return test;
          }
        });
    Object value = ((Literal) ((ObjectProviderResult) candidates.get(0)).term().getResult())
        .getValue();
    assertTrue(value.toString().matches("[a-z]+[0-9]"), value.toString());
    // The first run's trace is complete once the second one starts its own.
    assertFalse(Files.readAllLines(dir.resolve("execs/00000001.txt")).isEmpty());
  }

  @Test
  void aTimedOutRunawayLoopIsStopped() throws Exception {
    AtomicReference<Thread> worker = new AtomicReference<>();
    BaseException timeout = assertThrows(BaseException.class, () -> SafeTimedExecutor.run(200,
        () -> {
          worker.set(Thread.currentThread());
          return call("spin");
        }, WrapExceptionsInBaseException::run, null));
    assertInstanceOf(TimeoutInArrangeOrActSectionMessage.class, timeout.getBaseMessage());
    worker.get().join(10_000);
    assertFalse(worker.get().isAlive());
  }

  @Test
  void everyDangerousMethodHasTheWrapperItsCallsAreSentTo() throws Exception {
    for (String method : com.zalviren.cover.agent.defender.Runtime.getDangerousMethods()) {
      int colon = method.indexOf(':');
      String owner = method.substring(0, method.lastIndexOf('.', colon));
      String name = method.substring(owner.length() + 1, colon);
      String descriptor = method.substring(colon + 1);
      String ownerType = "L" + owner.replace('.', '/') + ";";
      Class<?> type = Class.forName(owner);
      boolean isStatic = Stream.concat(Arrays.stream(type.getMethods()),
              Arrays.stream(type.getDeclaredMethods()))
          .filter(m -> m.getName().equals(name) && Type.getMethodDescriptor(m).equals(descriptor))
          .anyMatch(m -> Modifier.isStatic(m.getModifiers()));
      String expected = name.equals("<init>")
          ? descriptor.substring(0, descriptor.indexOf(')') + 1) + ownerType
          : isStatic ? descriptor : "(" + ownerType + descriptor.substring(1);
      Class<?> wrapper = Class.forName("com.zalviren.cover.wrappers." + owner);
      String wrapperName = name.equals("<init>") ? "constructor" : name;
      assertTrue(Arrays.stream(wrapper.getMethods()).anyMatch(m -> m.getName().equals(wrapperName)
          && Modifier.isStatic(m.getModifiers()) && Type.getMethodDescriptor(m).equals(expected)),
          method);
    }
  }

  @Test
  void theDefendersCapabilityNamesAreFoundUnderATurkishDefaultLocale() {
    Locale before = Locale.getDefault();
    Locale.setDefault(new Locale("tr"));
    try {
      assertEquals(Capability.FILE_WRITE, Capability.getCapability("file.write"));
    } finally {
      Locale.setDefault(before);
    }
  }

  @Test
  void readsAndWritesOfLibraryObjectsAndFieldsAreRecorded() throws Exception {
    List<Object> list = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    AtomicInteger count = new AtomicInteger();
    Object instance = target.getConstructor().newInstance();
    Runtime.startRecordingReads();
    Runtime.startRecordingWrites();
    target.getMethod("change", List.class, StringBuilder.class, AtomicInteger.class)
        .invoke(instance, list, text, count);
    Set<Access> writes = Runtime.stopRecordingWrites();
    Set<Access> reads = Runtime.stopRecordingReads();
    assertEquals(Set.of(new Access(list, "<data>"), new Access(text, "<data>"),
        new Access(count, "<data>"), new Access(instance, "field")), writes);
    assertTrue(reads.containsAll(Set.of(new Access(text, "<data>"), new Access(count, "<data>"))),
        reads.toString());
  }

  @Test
  void aReadIntoABufferRecordsTheReaderAsReadAndTheBufferAsWritten() throws Exception {
    java.io.Reader in = new java.io.StringReader("ab");
    java.nio.CharBuffer out = java.nio.CharBuffer.allocate(2);
    Runtime.startRecordingReads();
    Runtime.startRecordingWrites();
    call("fill", in, out);
    assertEquals(Set.of(new Access(out, "<data>")), Runtime.stopRecordingWrites());
    assertEquals(Set.of(new Access(in, "<data>")), Runtime.stopRecordingReads());
  }

  @Test
  void blocksOfAClassThatAnotherClassWasInstrumentedWithinAreInTheBitsets() {
    List<Integer> blocks = new ArrayList<>();
    ClassVisitor outer = FuzzingTransformer.INSTANCE.createVisitor(blockRecorder(blocks), null);
    outer.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "demo/Outer", null, "java/lang/Object", null);
    emptyMethod(outer);
    ClassVisitor inner = FuzzingTransformer.INSTANCE.createVisitor(blockRecorder(blocks), null);
    inner.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "demo/Inner", null, "java/lang/Object", null);
    emptyMethod(inner);
    inner.visitEnd();
    emptyMethod(outer);
    outer.visitEnd();
    int last = blocks.get(blocks.size() - 1);
    assertDoesNotThrow(() -> BlockCoverageRuntime.onBasicBlockHit(last));
  }

  private static ClassVisitor blockRecorder(List<Integer> blocks) {
    return new ClassVisitor(Opcodes.ASM9) {
      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor,
          String signature, String[] exceptions) {
        return new MethodVisitor(Opcodes.ASM9) {
          private Integer pushed;

          @Override
          public void visitLdcInsn(Object value) {
            if (value instanceof Integer) {
              pushed = (Integer) value;
            }
          }

          @Override
          public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
              boolean isInterface) {
            if (name.equals("onBasicBlockHit")) {
              blocks.add(pushed);
            }
          }
        };
      }
    };
  }

  private static void emptyMethod(ClassVisitor visitor) {
    MethodVisitor method = visitor.visitMethod(Opcodes.ACC_PUBLIC, "run", "()V", null, null);
    method.visitCode();
    method.visitInsn(Opcodes.RETURN);
    method.visitMaxs(0, 1);
    method.visitEnd();
  }

  private static EdgeCoverage coverageOf(int argument) throws Exception {
    CoverageRuntime.reset();
    CoverageRuntime.enableCoverage(type -> type == target);
    call("sign", argument);
    CoverageRuntime.disableCoverage();
    return EdgeCoverageRuntime.getPathCounters().getImmutableCopy();
  }

  private static List<Long> toList(EdgeCoverage coverage) {
    List<Long> edges = new ArrayList<>();
    coverage.forEach(edges::add);
    return edges;
  }

  private static Object call(String name, Object... args) throws Exception {
    for (Method method : target.getMethods()) {
      if (method.getName().equals(name)) {
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static String refusal(String name, Object... args) {
    InvocationTargetException refused =
        assertThrows(InvocationTargetException.class, () -> call(name, args));
    return assertInstanceOf(SecurityException.class, refused.getCause()).getMessage();
  }

  private static Throwable inThread(String name, java.util.function.Consumer<Thread> then)
      throws Exception {
    AtomicReference<Throwable> ended = new AtomicReference<>();
    Thread thread = new Thread(() -> {
      try {
        call(name);
      } catch (InvocationTargetException e) {
        ended.set(e.getCause());
      } catch (Exception e) {
        ended.set(e);
      }
    });
    thread.start();
    Thread.sleep(100);
    then.accept(thread);
    thread.join(10_000);
    assertFalse(thread.isAlive());
    return ended.get();
  }
}
