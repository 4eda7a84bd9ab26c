/*
 * Builds test inputs for two methods of the AWS S3 client interface: getObject taking two strings,
 * and putObject taking two strings and a file, each matched by exact name and JVM descriptor. For
 * each method it writes code that creates the method's return type with its no-argument
 * constructor and sets one property on it by reflection. It turns that code into a seed test body
 * and passes it, with the method's seed criteria, first to generateFromSeed and then to
 * generateForExceptions. Inputs flow out through a consumer that appends to the list
 * generateInputs returns.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.fuzztest.generation.AbstractCaseGenerator;
import com.zalviren.index.MethodIndex;
import com.zalviren.seed.SeedValues;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestBody;
import com.zalviren.tir.ast.stmt.Node;
import com.zalviren.tir.ast.stmt.visit.ArrangeStep;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.model.MethodInfo;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Generate AmazonS3 Cases.
 */
public class S3ClientRule extends AbstractCaseGenerator {

  public S3ClientRule(
    ClassLoaderTypes classLoaderProvider,
    MethodIndex index,
    ResultMatcherSettings matcherSettings
  ) {
    super(classLoaderProvider, index, matcherSettings, 10);
  }

  @Override
  public final List<GeneratedInput> generateInputs(
    ValueExpression instance, MethodInfo method, ProviderContext exceptionTypes
  ) {
    // Collects whatever the helpers hand to the consumer; it stays empty for methods outside the
    // S3 interface.
    List<GeneratedInput> results = new ArrayList<>();
    // generate tests for the com.amazonaws.services.s3.AmazonS3 interface
    // wherever the method is declared by the interface or an implementation.
    if (
      method.getDeclaringClass().getName().equals("com.amazonaws.services.s3.AmazonS3")
      || method.getDeclaringClass().getInterfaces().stream().anyMatch(
        i -> i.getName().equals("com.amazonaws.services.s3.AmazonS3"))
    ) {
      try {
        generateAmazonS3Cases(
          results::add, exceptionTypes, method, instance
        );
      } catch (NoSuchMethodException e) {
        // A missing setter discards every input already collected, not just the failing one.
        return Collections.emptyList();
      }
    }
    return results;
  }

  private void generateAmazonS3Cases(
    Consumer<GeneratedInput> consumer,
    ProviderContext exceptionTypes,
    MethodInfo method,
    ValueExpression instance
  ) throws NoSuchMethodException {
    // Name and full descriptor must both match, so other getObject overloads get no inputs.
    if (
      method.getName().equals("getObject") && method.getDescriptor()
        .equals(
          "(Ljava/lang/String;Ljava/lang/String;)Lcom/amazonaws/services/s3/model/S3Object;")) {
      generateS3ObjectInput(
        consumer,
        exceptionTypes,
        method,
        instance
      );
    }
    // Independent of the check above, but the two names differ, so at most one branch runs for a
    // given method.
    if (
      method.getName().equals("putObject") && method
        .getDescriptor()
        .equals(
          "(Ljava/lang/String;Ljava/lang/String;Ljava/io/File;)Lcom/amazonaws/services/s3/model/PutObjectResult;")) {
      generateRequestMetadataInput(
        consumer,
        exceptionTypes,
        method,
        instance
      );
    }
  }

  private void generateS3ObjectInput(
    Consumer<GeneratedInput> consumer,
    ProviderContext exceptionTypes,
    MethodInfo originalMethod,
    ValueExpression instance
  ) throws NoSuchMethodException {
    ExpressionBuilder builder = ExpressionBuilder.create(method);

    TypeFactory s3ObjectType = ExecutableInvocation.of(originalMethod).getReturnType();
    // Checked only when assertions are enabled; otherwise a non-class return type fails at the
    // casts below with ClassCastException.
    assert s3ObjectType instanceof TirMethod
      : "Expected s3ObjectType to be a class, got " + s3ObjectType;

    ValueExpression content =
      builder.stringValue("Lorem ipsum dolor sit amet.");
    // Wraps the fixed text in a StringInputStream through its single-String constructor, with the
    // class resolved by name.
    MatcherExpression stringInputStream =
      builder.newInstance(
        TirMethod.of(
          method.getClassInfoByName("com.amazonaws.util.StringInputStream"),
          new TypeFactory[0]
        ),
        "(Ljava/lang/String;)V",
        content
      );

    MatcherExpression s3Object =
      builder.newInstance((TirMethod)s3ObjectType, "()V");
    // getDeclaredMethod finds only methods declared on that exact class, so an inherited
    // setObjectContent throws NoSuchMethodException here.
    MethodInfo setObjectContent = MethodInfo.fromReflection(
      ((TirMethod) s3ObjectType).getTypeClass(),
      ((TirMethod) s3ObjectType).getTypeClass().getDeclaredMethod(
        "setObjectContent",
        InputStream.class
      )
    );
    // The setter call is recorded in the builder before toTest, so the seed body contains the
    // construction and then the setter.
    builder.invoke(
      ExecutableInvocation.of(setObjectContent),
      s3Object,
      stringInputStream
    );

    // The seed is the built object, with the steps written to build it.
    TestBody rootExpression = builder.toTest((Node) s3Object);

    List<ArrangeStep> criterias =
      SeedValues.forMethod(originalMethod);

    // Seed-based inputs are produced before exception inputs, which fixes their order in the
    // returned list.
    generateFromSeed(
      consumer,
      instance,
      originalMethod,
      criterias,
      rootExpression
    );
    generateForExceptions(
      consumer,
      instance,
      originalMethod,
      criterias,
      exceptionTypes
    );
  }

  private void generateRequestMetadataInput(
    Consumer<GeneratedInput> consumer,
    ProviderContext exceptionTypes,
    MethodInfo originalMethod,
    ValueExpression instance
  ) throws NoSuchMethodException {
    TypeFactory putRequestType =
      ExecutableInvocation.of(originalMethod).getReturnType();
    // The return type is instantiated directly, so it must be a class with a no-argument
    // constructor that itself declares setContentMd5(String).
    assert (putRequestType instanceof TirMethod)
      : "Expected return type of putObject to be a class, got "
      + putRequestType;

    ExpressionBuilder builder = ExpressionBuilder.create(method);

    // Fixed string passed unchanged to setContentMd5; nothing here checks its format.
    ValueExpression content =
      builder.stringValue("MjdjN2NmNDAwMjI5MTAzZTAwYzZkODgzMDAyOWUyOWI=");

    MatcherExpression setRequestMetadata =
      builder.newInstance((TirMethod)putRequestType, "()V");

    // As with setObjectContent, a setter that is only inherited is not found and ends the whole
    // generation with an empty list.
    MethodInfo setObjectMd5 = MethodInfo.fromReflection(
      ((TirMethod) putRequestType).getTypeClass(),
      ((TirMethod) putRequestType).getTypeClass().getDeclaredMethod(
        "setContentMd5",
        String.class
      )
    );
    builder.invoke(
      ExecutableInvocation.of(setObjectMd5),
      setRequestMetadata,
      content
    );

    // The seed is the built object, with the steps written to build it.
    TestBody rootExpression = builder.toTest((Node) setRequestMetadata);

    // The same seed criteria feed both generation passes below.
    List<ArrangeStep> criterias =
      SeedValues.forMethod(originalMethod);
    generateFromSeed(
      consumer,
      instance,
      originalMethod,
      criterias,
      rootExpression
    );
    generateForExceptions(
      consumer,
      instance,
      originalMethod,
      criterias,
      exceptionTypes
    );
  }
}
