/*
 * Turns exceptions thrown while running a callable into ReportedError values built by
 * ErrorFactory, and also acts as an ArgumentSource. executeCaptured runs the callable once and
 * wraps either its result or the mapped error in an Outcome; execute unwraps that Outcome and
 * throws the error if there is one. Errors not listed in the catch clauses propagate uncaptured,
 * and so does an Error found as the cause of an ExecutionException, unless its own cause is a
 * policy violation. argumentsFor depends only on the requested type and the depth given at
 * construction.
 */
package com.zalviren.fuzztest.errors;

import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.fuzztest.arguments.Argument;
import com.zalviren.fuzztest.arguments.ArgumentSource;
import com.zalviren.fuzztest.arguments.GenerationContext;
import com.zalviren.fuzztest.generation.TirReplayer;
import com.zalviren.tir.TirException;
import com.zalviren.tir.types.TypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class ErrorHandlingGenerator implements ArgumentSource {
  /**
   * Depth given to every Argument this source creates; object types also get one argument at this
   * depth minus one.
   */
  private final int depth;

  /**
   * Execute a wrapped function, returning its result or throwing its captured error.
   *
   * @param like the callable to try
   * @param defaultValue unused
   * @return return type of the wrapped function, if any.
   */
  public static <ReturnType> ReturnType execute(Callable<ReturnType> like, ReturnType defaultValue) {
    Outcome<ReturnType> o = executeCaptured(like);
    if (o.error != null) {
      // ReportedError is a RuntimeException, so the captured error can be thrown here without a
      // throws clause.
      throw o.error;
    }
    return o.value;
  }

  // Capture and report exception errors that maybe found when running the test
  static <ReturnType> Outcome<ReturnType> executeCaptured(Callable<ReturnType> like) {
    try {
      return new Outcome<>(like.call());
    } catch (ReportedError e) {
      // A ReportedError thrown by the callable itself is passed through unchanged rather than
      // wrapped again.
      return new Outcome<>(e);
    }
    catch (TimeoutException e) {
      return new Outcome<>(ErrorFactory.timeout(e.getMessage()));
    } catch (ForbiddenByPolicyException e) {
      return new Outcome<>(ErrorFactory.forbiddenByPolicy(e.getProblem(), e));
    } catch (TypeNotPresentException | NoClassDefFoundError | ClassNotFoundException e) {
      // Three unrelated throwable kinds (an unchecked exception, an Error and a checked exception)
      // share one classNotFound mapping built from the message.
      return new Outcome<>(ErrorFactory.classNotFound(e.getMessage(), e));
    } catch (UnsupportedClassVersionError e) {
      return new Outcome<>(
          ErrorFactory.unsupportedClassVersion(e.getMessage(), e));
    } catch(ExceptionInInitializerError e) {
      return new Outcome<>(ErrorFactory.initializerFailed(e));
    } catch (TirReplayer.ReplayException e) {
      return new Outcome<>(ErrorFactory.replayFailed(e));
    } catch (TirException e) {
      return new Outcome<>(ErrorFactory.tirError(e.getMessage(), e));
    } catch (ExecutionException e) {
      // `Error`s are thrown (`getCause()`), but we store `Exception`s in the returned `Outcome`.
      // `ReportedError`s are `RuntimeException`s, so they'll be in `getCause()` as well.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      // An Error whose own cause is a ForbiddenByPolicyException is reported as a policy violation
      // instead of rethrown; this test must come before the generic Error branch below, which
      // would otherwise rethrow it.
      if (cause instanceof Error && cause.getCause() instanceof ForbiddenByPolicyException) {
        ForbiddenByPolicyException fe = ((ForbiddenByPolicyException) cause.getCause());
        return new Outcome<>(ErrorFactory.forbiddenByPolicy(fe.getProblem(), fe));
      } else if (cause instanceof ReportedError) {
        return new Outcome<>((ReportedError) cause);
      } else if (cause instanceof Error) {
        // Any other Error is rethrown unwrapped, so it escapes to the caller instead of being
        // captured.
        throw (Error) cause;
      }
      // The text is built from the ExecutionException's own toString, prefixed with "Exception: ",
      // not from the unwrapped cause; the cause is only used to pick the branch.
      return new Outcome<>(ErrorFactory.unexpectedException(new StringBuilder()
              .append("Exception: ")
          .append(e.toString()).toString(), e));
    } catch (Exception e) {
      // Catch-all for the remaining exceptions; it must stay last, or it would shadow the more
      // specific clauses above.
      return new Outcome<>(ErrorFactory.unexpectedException(new StringBuilder()
              .append("Exception: ")
          .append(e.toString()).toString(), e));
    }
  }

  public ErrorHandlingGenerator(int depth) {
    this.depth = depth;
  }

  @Override
  public List<Argument> argumentsFor(TypeInfo type, GenerationContext context) {
    List<Argument> args = new ArrayList<>();
    // For object types two candidates are offered, e.g. with depth 3 an Integer argument at depth
    // 3 and a default-typed one at depth 2; any other type gets one argument of that same type at
    // depth 3.
    if (type.isObjectType()) {
      args.add(new Argument(TypeInfo.of(Integer.class), depth, this));
      args.add(new Argument(TypeInfo.DEFAULT_TYPE, depth - 1, this));
    } else {
      args.add(new Argument(type, depth, this));
    }
    return args;
  }
}
