package com.zalviren.shaded.cover.ris.runtime.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.MethodKind;
import com.zalviren.cover.ris.runtime.exceptions.ClassFileLimitException;
import com.zalviren.cover.ris.runtime.recording.BinaryFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.ReferenceRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.ris.runtime.trace.tape.TapeVisitor;
import com.zalviren.shaded.cover.ris.runtime.MemberState;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the agent's encoder writes, the trace reader reads back. */
class TapeFormatTest {

  @TempDir Path dir;

  @Test
  void recordsReadBackAsWrittenAndATruncatedTapeIsReported() throws Exception {
    MethodId id = new MethodId(7, MethodKind.METHOD, "com/example/Demo", "sum", "(I[I[I)I", false);
    Shadow receiver = new Shadow(new Object());
    // a long primitive array reaches the encoder as its length only
    Invocation call = new Invocation(
        new MemberState(id, 7, true, 5), 42, null, receiver, 3, new int[] {1, 2}, 20);
    call.setReturn(6);
    call.setAct();
    ByteBuffer buffer = ByteBuffer.allocate(1024);
    new TapeEncoder(buffer).writeInvocation(call);
    byte[] bytes = Arrays.copyOf(buffer.array(), buffer.position());
    Path tape = dir.resolve("tape");
    Files.write(tape, bytes);

    List<String> records = new ArrayList<>();
    try (TapeFileReader reader = new TapeFileReader(tape.toFile(), new Recorder(records))) {
      reader.read();
    }
    assertEquals(List.of(String.format("42/42 member 7 flags 32 x%08x.(3, [1, 2], "
        + "[len 0, true-len 20]) = 6", receiver.oid)), records);

    Files.write(tape, Arrays.copyOf(bytes, bytes.length - 3));
    ClassFileLimitException truncated = assertThrows(ClassFileLimitException.class,
        () -> new TapeFileReader(tape.toFile(), new Recorder(new ArrayList<>())).read());
    assertEquals("Truncated file", truncated.getMessage());
  }

  @Test
  void closeWhileAnotherThreadWritesLeavesOnlyWholeRecords() throws Exception {
    MethodId id = new MethodId(7, MethodKind.METHOD, "com/example/Demo", "sum", "(I[I[I)I", false);
    Invocation call = new Invocation(
        new MemberState(id, 7, true, 5), 42, null, new Shadow(new Object()), 3, new int[128], 20);
    call.setReturn(6);
    for (int round = 0; round < 30; round++) {
      Path tape = dir.resolve("tape" + round);
      TapeWriter writer = new TapeWriter(tape, true);
      AtomicInteger written = new AtomicInteger();
      AtomicBoolean closed = new AtomicBoolean();
      AtomicReference<Throwable> failure = new AtomicReference<>();
      Thread thread = new Thread(() -> {
        try {
          while (!closed.get()) {
            writer.write(call);
            written.incrementAndGet();
          }
        } catch (Throwable e) {
          failure.set(e);
        }
      });
      thread.start();
      while (written.get() < 100 && thread.isAlive()) {
        Thread.onSpinWait();
      }
      writer.close();
      closed.set(true);
      thread.join();
      assertNull(failure.get());
      try (TapeFileReader reader = new TapeFileReader(tape.toFile(), new Recorder(new ArrayList<>()))) {
        reader.read();
      }
    }
  }

  @Test
  void aStringLongerThanTheReadBufferReadsBack() throws Exception {
    // e.g. a recording header's classpath
    String classpath = "/lib/a.jar:".repeat(1000);
    byte[] bytes = classpath.getBytes(StandardCharsets.UTF_8);
    Path file = dir.resolve("control");
    Files.write(file, ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array());
    try (BinaryFileReader reader = new BinaryFileReader(file.toFile())) {
      assertEquals(classpath, reader.readIntString());
    }
  }

  private static final class Recorder implements TapeVisitor {
    private final List<String> records;

    Recorder(List<String> records) {
      this.records = records;
    }

    @Override public void beginTape(long size) { }

    @Override public void endTape() { }

    @Override public void beginRecord(long position, int index) { }

    @Override public void visitSimpleRecord(int threadId, long clock, long callerClock, int memberId,
        ReferenceRecord trgThis, TapeValue value) {
      records.add("field " + memberId + " = " + value);
    }

    @Override public void visitRecord(int threadId, long clock, long callerClock, int memberId,
        int flags, TapeValue target, ReferenceRecord trgThis, TapeValue[] args) {
      String arguments = Arrays.toString(args);
      records.add(clock + "/" + callerClock + " member " + memberId + " flags " + flags + " " + trgThis
          + ".(" + arguments.substring(1, arguments.length() - 1) + ") = " + target);
    }
  }
}
