package com.zalviren.fuzztest.d.rules;

import com.zalviren.fuzztest.heuristics.InvocationRewriter;
import com.zalviren.fuzztest.heuristics.RewriteContext;
import com.zalviren.fuzztest.heuristics.RuleMatch;
import com.zalviren.fuzztest.heuristics.RuleSource;
import com.zalviren.fuzztest.calls.MockBeanInjector;
import com.zalviren.tir.ClassBuilder;
import com.zalviren.tir.Scenario;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.statements.ActStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.steps.act.results.ActResult;
import com.zalviren.tir.steps.mock.MockInstanceMethod;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Invocation rewrite rules for the AWS S3 SDK.
 */
public final class S3Rules implements InvocationRewriter {
  private final ClassBuilder b;

  /**
   * Create the S3 rewrite rules.
   *
   * @param b           Test case builder.
   * @param ruleLookup  Rule lookup engine.
   */
  public S3Rules(ClassBuilder b, RuleSource ruleLookup) {
    this.b = b;
  }

  /**
   * Mock getObject to return an S3 object with content, and putObject to
   * return a result carrying a content hash.
   *
   * @param step    The api invocation step to rewrite.
   * @param ref     The method ref of the invocation step.
   * @param context The rewrite context.
   * @return        A list with 0 or 1 rule match.
   */
  @Override
  public final List<RuleMatch> rewrite(
      Step step,
      MethodRef ref,
      RewriteContext context) {
    // Class.getInterfaces lists only interfaces the owner declares directly, so an owner that
    // inherits AmazonS3 through a superclass is not matched.
    if (!Arrays.stream(ref.getOwner().getJavaClass().getInterfaces())
        .anyMatch(i -> i.getName().equals("com.amazonaws.services.s3.AmazonS3"))
    ) {
      return Collections.emptyList();
    }

    // Only the exact (String, String) overload is matched by descriptor; every other overload
    // falls through to the empty list at the end.
    if (ref.getMethodName().equals("getObject")
        && ref.getDescriptor().equals(
            "(Ljava/lang/String;Ljava/lang/String;)"
                + "Lcom/amazonaws/services/s3/model/S3Object;")) {
      // getDeclaredMethod ignores inherited methods, so a setter declared only on a supertype
      // gives NoSuchMethodException and no match.
      try {
        // Assumes there is a default constructor
        TypeInfo s3Object = ref.getDeclaringType();

        // File content: simple input stream over a fixed string.
        Literal fileName = b.literal("file-name");
        // The object's content is a stream over the literal string built just above.
        ActStep inputer = b.construct(
            "com.amazonaws.util.StringInputStream",
            null,
            "(Ljava/lang/String;)V",
            null,
            fileName);

        // Create new S3 object that we will return
        ActStep obj = b.construct(s3Object.getType(), "()V");

        // Set the content by calling setObjectContent
        Method m = s3Object.getType().getDeclaredMethod(
            "setObjectContent",
            InputStream.class);
        ActStep setCon = b.invoke(
            MethodRef.of(s3Object.getType(), m),
            obj,
            inputer);

        // And now do the mocking
        ActResult result = new ActResult(obj);
        // The mock replaces the original call and returns the prepared object.
        MockInstanceMethod mock = ClassBuilder.mockInstance(
            ref,
            step,
            MockBeanInjector.wrapAll(ref),
            result);

        // Combine parts to a scenario
        List<Step> steps = new ArrayList<>(
            Arrays.asList(obj, fileName, inputer, setCon, mock));
        // setCon comes after obj and inputer, which it uses, and the mock comes last and is the
        // scenario result. The priority of 10 is fixed.
        return Collections.singletonList(
            new RuleMatch(
                new Scenario(steps, mock),
                10,
                this));
        // CHECKSTYLE.OFF: IllegalCatch - Resilience to user library breaks
      } catch (NoSuchMethodException ex) {
        // CHECKSTYLE.ON: IllegalCatch
        return Collections.emptyList();
      }
    } else if (ref.getMethodName().equals("putObject")
        && ref.getDescriptor().equals(
            "(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)"
                + "Lcom/amazonaws/services/s3/model/PutObjectResult;")) {
      try {
        // Assumes there is a default constructor
        TypeInfo putObjectResult = ref.getDeclaringType();

        // This literal is listed first because setHash takes it as an argument.
        final Literal expectedMD5 = b.literal("file-hash");

        ActStep obj = b.construct(putObjectResult.getType(), "()V");
        Method m = putObjectResult.getType().getDeclaredMethod(
            "setContentMd5",
            String.class);
        ActStep setHash = b.invoke(
            MethodRef.of(putObjectResult.getType(), m),
            obj,
            expectedMD5);

        // And now do the mocking
        ActResult result = new ActResult(obj);
        MockInstanceMethod mock = ClassBuilder.mockInstance(
            ref,
            step,
            MockBeanInjector.wrapAll(ref),
            result);

        // Combine parts to a scenario
        List<Step> steps = new ArrayList<>(
            Arrays.asList(expectedMD5, obj, setHash, mock));
        return Collections.singletonList(
            new RuleMatch(
                new Scenario(steps, mock),
                10,
                this));
        // CHECKSTYLE.OFF: IllegalCatch - Resilience to user library breaks
      } catch (NoSuchMethodException ex) {
        // CHECKSTYLE.ON: IllegalCatch
        return Collections.emptyList();
      }
    }
    // Reached for every other method name or descriptor on an AmazonS3 implementation.
    return Collections.emptyList();
  }
}
