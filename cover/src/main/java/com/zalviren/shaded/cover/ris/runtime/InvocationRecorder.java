/*
 * Writes finished invocations to the tape through a shared lock, together with everything they
 * reach. trySelect takes from a per-member budget to pick invocations for the act stage. finish is
 * called once an invocation completes. Arrange and act invocations are written, and a depth-first
 * worklist then follows the shadows reachable from their arguments and receiver. Each shadow's
 * invocations are moved into the arrange stage and visited in turn. Along the way, incomplete
 * ancestors on the caller chain become callers. The written flag ensures that an invocation
 * reached by several paths goes to the tape only once.
 */
package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.shaded.cover.ris.runtime.shadow.IdentityShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.shadow.LengthShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import com.zalviren.shaded.cover.ris.runtime.trace.TapeWriter;
import com.zalviren.shaded.cover.ris.runtime.util.ArrayStack;
import com.zalviren.shaded.cover.ris.runtime.util.IdentitySet;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.cover.ris.transform.ShadowTransformer;

import java.lang.reflect.Array;

/**
 * Writes completed invocations to the tape, following the shadows that they
 * reference.
 */
public final class InvocationRecorder implements AutoCloseable {
  /**
   * Sink for recorded invocations; closed by close().
   */
  private final TapeWriter writer;
  /**
   * Counts saved invocations and saved static-field reads.
   */
  private final RuntimeStats tracker;
  /**
   * Lock supplied by the creator; all of finish runs while holding it, so traversal and tape
   * writes from different threads do not interleave.
   */
  private final Object lock;

  public InvocationRecorder(
      TapeWriter writer,
      Object recordingLock,
      RuntimeStats tracker) {
    this.writer = writer;
    this.tracker = tracker;
    this.lock = recordingLock;
  }

  /**
   * With a budget of 2, the first two calls decrement count to 1 and then 0, and each sets act and
   * returns true; an executable member is also marked exhausted at 0. Later calls, or calls on a
   * non-target member, just report isSelected.
   */
  public static boolean trySelect(Invocation candidate) {
    assert !candidate.isAct() : "Invocation in unexpected state: " + candidate;

    if (candidate.member.target && candidate.member.count > 0) {
      candidate.member.count -= 1;

      candidate.setAct();

      if (candidate.member.executable && candidate.member.count == 0) {
        candidate.member.exhausted = true;
      }

      return true;
    } else {
      return candidate.isSelected();
    }
  }

  /**
   * Tidies up an invocation that has been marked as completed.
   *
   * The method-under-test (MUT) is turned into a caller. An invocation in the
   * arrange or act stage is written together with the shadows it reaches,
   * whose invocations are then moved to the arrange stage. Any other
   * invocation is a caller and is written on its own.
   */
  public final void finish(Invocation invocation) {
    // Holding the lock also guards the per-invocation stage flags, which other finishing
    // invocations may be changing.
    synchronized (lock) {
      assert invocation.isSelected() : "Unexpected state: " + invocation;
      assert invocation.isComplete() : "Unexpected state: " + invocation;

      if (invocation.member.underTest) {
        // method under test
        assert invocation.isAct() : String.format(
          "Expected MUT invocation but got %s", invocation);

        // The MUT leaves the selection, becomes a caller and drops its caller link, so the upward
        // walk in visitInvocation stops here.
        invocation.unselect();
        invocation.setCaller();
        invocation.caller = null;
      }

      if (invocation.isAct() || invocation.isArrange()) {
        // arrange or act stage
        Worklist worklist = new Worklist();
        // Writes this invocation and seeds the worklist with the shadows reachable from it; the
        // loop below then drains those shadows depth-first.
        visitInvocation(invocation, worklist);

        Shadow shadow;
        while ((shadow = worklist.next()) != null) {
          // the placeholder shadow has nothing to visit
          if (shadow == Shadow.DUMMY) {
            continue;
          }

          if (Log.statsEnabled) {
            int written = 0;
            int total = 0;

            for (Invocation candidate : shadow.invocations()) {
              total++;

              if (candidate.isWritten()) {
                written++;
              }
            }

            long threadId = Thread.currentThread().getId();
            Object[] stats = {threadId, RuntimeUtil.formatValue(shadow),
              shadow.size(), total, total - written};

            if (total > shadow.size()) {
              Log.warn("runtime: data race bug: shadow object with more " + //
                "Invocations than Shadow.invocationSize declares: %s", shadow);
            }
          }

          // Each invocation seen on a reached shadow joins the arrange stage; one already in
          // arrange or act was visited before and is skipped unless mocking is enabled.
          for (Invocation candidate : shadow.invocations()) {
            boolean alreadyStaged = candidate.isArrange() || candidate.isAct();

            candidate.setArrange();

            // invocations already in a stage have been visited before
            if (alreadyStaged && !AgentConfig.mockingEnabled) {
              continue;
            }

            visitInvocation(candidate, worklist);
          }

          // Check: after visiting, each entry should be in arrange and either written or still
          // incomplete.
          if (Log.checksEnabled) {
            for (Invocation candidate : shadow.invocations()) {
              if (!(candidate.isArrange()
                  && (candidate.isWritten() || !candidate.isComplete()))) {
                Log.warn("online filtering bug: unvisited shadow '%s' " + //
                  "with outstanding invocations:", RuntimeUtil.formatValue(shadow));
                Log.warn("%s", shadow);
              }
            }
          }

          // The invocation list is dropped only after every entry has been visited and checked.
          // Under mockingEnabled it is kept.
          if (!AgentConfig.mockingEnabled) {
            shadow.chop();
          }

          // Invocations that returned this shadow get the same treatment as those that used it.
          for (Invocation candidate : shadow.invocationsReturning()) {
            boolean alreadyStaged = candidate.isArrange() || candidate.isAct();

            candidate.setArrange();

            if (alreadyStaged && !AgentConfig.mockingEnabled) {
              continue;
            }

            visitInvocation(candidate, worklist);
          }

          if (Log.checksEnabled) {
            for (Invocation candidate : shadow.invocationsReturning()) {
              if (!(candidate.isArrange()
                  && (candidate.isWritten() || !candidate.isComplete()))) {
                Log.warn("online filtering bug: unvisited invocation " + //
                  "returning shadow '%s': %s", RuntimeUtil.formatValue(shadow),
                  candidate);
              }
            }
          }

          // Drops the returning-invocation list once it has been handled, as with chop above.
          if (!AgentConfig.mockingEnabled) {
            shadow.chopReturn();
          }
        }
      } else {
        // caller
        assert invocation.isCaller() : String.format(
          "Expected caller invocation but got %s", invocation);
        assert invocation.caller == null || //
          (invocation.caller.isCaller() && //
            !invocation.caller.isComplete()) : String.format(
              "Expected null or incomplete caller invocation but got %s",
              invocation);

        // A caller is written by itself; nothing it references is traversed.
        write(invocation);
      }
    }
  }

  /**
   * An incomplete invocation is neither written nor traversed here. A complete one is written, its
   * values are queued, and then its ancestors are marked as callers.
   */
  private void visitInvocation(Invocation invocation, Worklist worklist) {
    assert invocation.isAct() || invocation.isArrange() : String.format(
      "Expected invocation from arrange or act section but got %s", invocation);

    if (!invocation.isComplete()) {
      return;
    }

    write(invocation);

    visitArguments(invocation, worklist);

    // Traverse the invocation stack and mark caller-invocations for output
    while ((invocation = invocation.caller) != null && !invocation.isCaller()) {
      // The walk stops at the first ancestor already marked caller, so a shared chain is walked
      // once; incomplete ancestors are marked but not written.
      invocation.setCaller();

      if (invocation.isComplete()) {
        write(invocation);
      }
    }
  }

  /**
   * Idempotent: the written flag turns repeat calls for one invocation into no-ops, so the tape
   * gets each invocation once.
   */
  private void write(Invocation invocation) {
    assert invocation.isSelected() : //
    String.format("Expected invocation selected but got %s", invocation);
    assert invocation.isComplete() : //
    String.format("Expected invocation complete but got %s", invocation);

    logState(invocation);

    if (invocation.isWritten()) {
      return;
    }

    writer.write(invocation);

    invocation.setWritten();
    tracker.recordInvocationSaved();

    // Only a member under test whose name is "staticFinalField" also counts as a saved static
    // field.
    if (invocation.member.underTest && //
        invocation.member.info.methodName.equals("staticFinalField")) {
      tracker.recordStaticFieldSaved();
    }
  }

  /**
   * Collects the invocation's stage flags into a comma-separated string, e.g. "arrange, already
   * written"; this only happens when trace2 logging is enabled.
   */
  private static void logState(Invocation invocation) {
    if (!Log.trace2Enabled) {
      return;
    }

    ArrayStack<String> states = new ArrayStack<>();

    if (invocation.isAct()) {
      states.push("act");
    }
    if (invocation.isArrange()) {
      states.push("arrange");
    }
    if (invocation.isCaller()) {
      states.push("caller");
    }
    if (invocation.isWritten()) {
      states.push("already written");
    }
    if (!invocation.isComplete()) {
      states.push("incomplete");
    }

    String s = String.join(", ", states);

    Object[] details = {Thread.currentThread().getId(), //
      invocation.getTid(), //
      invocation.getClock(), //
      s};
  }

  private void visitArguments(Invocation invocation, Worklist worklist) {
    assert invocation.isAct() || invocation.isArrange() : String.format(
      "Expected invocation from arrange or act section but got %s", invocation);
    assert invocation.isComplete() : String.format(
      "Expected invocation complete but got %s", invocation);

    // Arguments may be shadows or arrays of them; visitValue sorts them out.
    for (Object arg : invocation.getArguments()) {
      visitValue(arg, worklist);
    }

    if (invocation.this_ != null) {
      // The receiver goes into the worklist directly.
      worklist.enqueue(invocation.this_);
    }

    // The return value is followed only under mockingEnabled.
    if (AgentConfig.mockingEnabled) {
      visitValue(invocation.getReturn(), worklist);
    }
  }

  /**
   * Dispatches on the exact runtime class: shadows are queued and arrays are scanned. Boxed values
   * and identity or length shadows are only asserted, since they lead nowhere.
   */
  private void visitValue(Object obj, Worklist worklist) {
    if (obj == null || worklist.isSeen(obj)) {
      return;
    }

    Class<?> klass = obj.getClass();

    if (klass == Shadow.class) {
      worklist.enqueue((Shadow) obj);
    } else if (klass.isArray()) {
      // Avoid traversing recursive graph structures and attempting to visit
      // gigantic arrays.
      worklist.markSeen(obj);

      // no need to process a primitive array
      if (klass.getComponentType().isPrimitive()) {
        return;
      }

      // Only the first 128 elements are followed; a 1000-element Object[] contributes elements 0
      // to 127.
      for (int index = 0, //
          count = Integer.min(Array.getLength(obj), 128); //
          index < count; //
          ++index) {
        visitValue(Array.get(obj, index), worklist);
      }
    } else {
      assert ShadowTransformer.isBoxedClass(klass.getName()) || //
        klass == IdentityShadow.class || //
        klass == LengthShadow.class : //
        String.format( //
          "Unexpected class: %s", klass.getName());
    }
  }

  @Override
  public final void close() {
    writer.close();
  }

  /**
   * A LIFO stack of pending shadows, with an identity set that covers both queued shadows and
   * scanned arrays; identity rather than equals keeps distinct but equal objects apart.
   */
  private final static class Worklist {
    private final ArrayStack<Shadow> pending = new ArrayStack<>();
    private final IdentitySet<Object> seen = new IdentitySet<>();

    public final boolean isSeen(Object obj) {
      return seen.contains(obj);
    }

    /**
     * Returns false if the object was already present.
     */
    public final boolean markSeen(Object obj) {
      return seen.add(obj);
    }

    /**
     * A shadow is queued at most once per finish call, even if it is reached from several places.
     */
    public final void enqueue(Shadow shadow) {
      if (!seen.contains(shadow)) {
        seen.add(shadow);
        pending.push(shadow);
      }
    }

    /**
     * Returns null when the stack is empty, which ends the loop in finish.
     */
    public final Shadow next() {
      if (pending.isEmpty()) {
        return null;
      }

      Shadow shadow = pending.peek();
      pending.pop();
      return shadow;
    }
  }
}
