/*
 * Turns mock-related TIR statements into Eclipse JDT AST nodes that spell Mockito calls. Instance
 * stubs become `Mockito.when(target.m(...))` chains, or `doX().when(target).m(...)` for void
 * methods. Static stubs call `when` on the target expression with a method reference or lambda.
 * Verifications become `verify(...)` calls. Argument lists come from visiting each ArgumentMatcher
 * with the inner ArgumentConverter, which picks any/eq/isA/isNull forms by the configured
 * MockitoVersion. Finished expressions go to the shared TestBodyBuilder, either as a statement of
 * their Step or, for construction mocks, appended to the block body of the lambda it keeps for
 * that type.
 */
package com.zalviren.tir2jdt.mocking;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.matchers.DefaultMatchers;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionMethodReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ReturnStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.tir.EnumConstant;
import com.zalviren.tir.code.mocks.TypedValue;
import com.zalviren.tir.code.mocks.parts.AnyMatcher;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcherVisitor;
import com.zalviren.tir.code.mocks.parts.DoNothingAction;
import com.zalviren.tir.code.mocks.parts.InstanceOfMatcher;
import com.zalviren.tir.code.mocks.parts.KeyHolderAnswerAction;
import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.code.mocks.parts.ReturnAction;
import com.zalviren.tir.code.mocks.parts.ThrowAction;
import com.zalviren.tir.code.mocks.parts.UnsupportedAction;
import com.zalviren.tir.code.mocks.parts.ValueMatcher;
import com.zalviren.tir.code.statements.ConstructionMockValue;
import com.zalviren.tir.code.statements.MockedStaticValue;
import com.zalviren.tir.code.statements.StaticStubStatement;
import com.zalviren.tir.code.statements.StubStatement;
import com.zalviren.tir.code.statements.VerifyMockStatement;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.model.code.classes.ClassModel;
import com.zalviren.tir.types.model.jvm.MethodModel;
import com.zalviren.tir.types.models.core.ReferenceTypeModel;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.AstNodeFactory;
import com.zalviren.tir2jdt.TestBodyBuilder;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class MockStatementConverter {
  private final AST ast;
  private final TypeNameResolver names;
  /**
   * Factory used for most node construction (qualified calls, chained calls, lambdas, casts,
   * literals); the few calls that need explicit type arguments are built directly on `ast`
   * instead.
   */
  private final AstNodeFactory invocations;
  private final TestBodyBuilder expressions;
  private final AstBuilder argumentHelper;
  /**
   * Selects which Mockito API shape is emitted wherever the calls differ between versions: the
   * matcher class, how an answer reads an argument, and how varargs and null arguments are
   * matched.
   */
  private final MockitoVersion mockitoVersion;

  /**
   * Must equal the first parameter name of the lambda built by mockContextLambda (`mock`), since
   * stubs on construction mocks are written inside that lambda and refer to the instance by this
   * name.
   */
  private final String mockName = "mock";

  public MockStatementConverter(
      AST ast,
      TypeNameResolver names,
      AstNodeFactory invocations,
      TestBodyBuilder expressions,
      AstBuilder argumentHelper,
      MockitoVersion mockitoVersion) {
    this.ast = ast;
    this.argumentHelper = argumentHelper;
    this.invocations = invocations;
    this.expressions = expressions;
    this.names = names;
    this.mockitoVersion = mockitoVersion;
  }

  /**
   * Emits one stub statement for an instance method. Void methods go to mockVoidInstanceMethod,
   * because `when(...)` needs a call with a value. Otherwise the call with default matchers is
   * wrapped in `Mockito.when`, and each action is chained in order. For example, actions [Return
   * a, Throw e] give `when(t.f(...)).thenReturn(a).thenThrow(e)`. Only return, throw and
   * key-holder answer actions are accepted here; others raise IllegalArgumentException.
   */
  public final void mockMethodInvocation(StubStatement stub) {
    if (stub.method().returnType().equals(TypeNames.VOID)) {
      mockVoidInstanceMethod(stub);
    } else {
      // The matchers are built from the method's default matchers, not from any matchers stored on
      // the stub.
      List<Expression> arguments = argumentsOf(stub.method());
      Expression returnExpression = targetExpression(stub);
      MethodInvocation methodCall =
          invocations.invokeFull(
              returnExpression,
              stub.method().name(),
              true,
              arguments.toArray(new Expression[0]));

      MethodInvocation mockExpression;

      // For a generic return type, the call is built by hand with an explicit type argument,
      // `Mockito.<T>when(call)`. This pins the stubbing's type to the declared return type, so
      // later `thenReturn` values type-check.
      if (stub.method().returnType().info().isGeneric()) {
        mockExpression = ast.newMethodInvocation();
        mockExpression.setExpression(
            names.qualifiedNameOf(ClassName.of("org.mockito.Mockito")));
        mockExpression.setName(ast.newSimpleName("when"));
        mockExpression.typeArguments().add(argumentHelper.createGenericType(stub.method().returnType()));
        mockExpression.arguments().add(methodCall);
      } else {
        Name name = names.memberNameOf("org.mockito.Mockito", "when");
        mockExpression = invocations.invokeQualified(name, methodCall);
      }

      // Each action wraps the expression built so far, so the list order becomes the left-to-right
      // order of the chained `then...` calls.
      for (MockAction action : stub.actions()) {
        if (action instanceof UnsupportedAction) {
          throw new IllegalArgumentException("This action is not yet implemented " + action);
        } else if (action instanceof DoNothingAction) {
          throw new IllegalArgumentException("This action is not yet implemented " + action);
        } else if (action instanceof ReturnAction) {
          mockExpression = addThenReturn(mockExpression, (ReturnAction) action);
        } else if (action instanceof ThrowAction) {
          mockExpression = addThenThrow(mockExpression, (ThrowAction) action);
        } else if (action instanceof KeyHolderAnswerAction) {
          KeyHolderAnswerAction answer = (KeyHolderAnswerAction) action;

          // Answer that takes the KeyHolder passed as second argument, adds the generated key
          // to its key list and returns 1.
          LambdaExpression lambda = invocations.lambdaWithParams("invocation");
          Block body = ast.newBlock();
          lambda.setBody(body);

          // The lambda's first statement binds the invocation's argument at index 1 to
          // `keyHolder`. How that argument is read depends on the Mockito version: an indexed
          // `getArguments()` array for 1.9.5, `getArgumentAt` with a class literal for 1.10.0, and
          // `getArgument(1)` from 2.1.0 on.
          Expression existingKey;
          switch (mockitoVersion) {
            case MOCKITO_1_9_5:
              {
                ArrayAccess accessExpression = ast.newArrayAccess();
                accessExpression.setArray(
                    invocations.invokeByName("invocation", "getArguments"));
                accessExpression.setIndex(ast.newNumberLiteral("1"));

                existingKey =
                    invocations.castTo(
                        accessExpression, ast.newPrimitiveType(PrimitiveType.INT)
                    );
                break;
              }
            case MOCKITO_1_10_0:
              {
                existingKey =
                    invocations.invokeByName(
                        "invocation",
                        "getArgumentAt",
                        ast.newNumberLiteral("1"),
                        invocations.typeLiteral(PrimitiveType.INT));
                break;
              }
            case MOCKITO_2_1_0:
            case MOCKITO_2_22_0:
            case MOCKITO_3_0_0:
            case MOCKITO_4_0_0:
            case MOCKITO_4_1_0:
            case MOCKITO_5_0_0:
              {
                existingKey =
                    invocations.invokeByName(
                        "invocation", "getArgument", ast.newNumberLiteral("1")
                    );
                break;
              }
            default:
              {
                assert false : "Unsupported Mockito version.";
                existingKey = null;
              }
          }

          // The KeyHolder type is resolved through the name resolver and then used as the declared
          // type of the `keyHolder` local inside the answer body.
          Name keyHolderClassName =
              names.qualifiedNameOf(
                  new ClassName("org.springframework.jdbc.support", "KeyHolder"));

          SimpleType keyHolderClass = ast.newSimpleType(keyHolderClassName);

          VariableDeclarationStatement keyHolderDeclaration =
              invocations.variableDeclaration(
                  invocations.copy(keyHolderClass), "keyHolder", existingKey);

          body.statements().add(keyHolderDeclaration);
          Name nameOfCollections = names.nameOfClass(Collections.class);
          // Builds `Collections.singletonMap("id", <generated key>)`, the row that is appended to
          // `keyHolder.getKeyList()`.
          MethodInvocation returnKey =
              invocations.invokeOnName(
                  nameOfCollections,
                  "singletonMap",
                  invocations.stringLiteral("id"),
                  expressions.getExpression(answer.generatedKey));

          MethodInvocation keyHolderList =
              invocations.invokeByName("keyHolder", "getKeyList"
              );
          MethodInvocation addReturnKeyToList = invocations.invoke(keyHolderList, "add"
          );
          addReturnKeyToList.arguments().add(returnKey);
          body.statements().add(ast.newExpressionStatement(addReturnKeyToList));

          // The answer returns the literal 1 after the key is added, ending the lambda body.
          ReturnStatement ret = invocations.returnStatement(ast.newNumberLiteral("1"));
          body.statements().add(ret);

          // The answer is chained like the other actions; the previous expression is parenthesized
          // if needed so it can serve as the receiver of `thenAnswer`.
          mockExpression =
              invocations.invoke(
                  invocations.parenthesizeIfNeeded(mockExpression),
                  "thenAnswer",
                  lambda);
        } else {
          throw new IllegalArgumentException("This mock action does not exist " + action);
        }
      }
      // The whole chain is emitted once, after all actions, so a non-void stub yields exactly one
      // statement.
      applyToTarget(stub, mockExpression);
    }
  }

  /**
   * Unlike the non-void path, each action here yields its own statement of the form
   * `doX().when(target).method(matchers)`. Two ThrowActions therefore produce two separate
   * statements. Only DoNothing (`doNothing()`) and Throw (`doThrow(e)`) are accepted; every other
   * action raises IllegalArgumentException.
   */
  private void mockVoidInstanceMethod(StubStatement stub) {
    assert (stub.method().returnType().equals(TypeNames.VOID))
        : "Non-void method supplied to mockVoidInstanceMethod.";
    for (MockAction action : stub.actions()) {
      MethodInvocation doExpression;
      if (action instanceof UnsupportedAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      } else if (action instanceof DoNothingAction) {
        Name name = names.memberNameOf("org.mockito.Mockito", "doNothing");
        doExpression = invocations.invokeQualified(name /* no arguments */);

      } else if (action instanceof ReturnAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      } else if (action instanceof ThrowAction) {
        Expression argumentExpr = expressions.getExpression(((ThrowAction) action).exception);
        Name name = names.memberNameOf("org.mockito.Mockito", "doThrow");
        doExpression = invocations.invokeQualified(name, argumentExpr);
      } else if (action instanceof KeyHolderAnswerAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      } else {
        throw new IllegalArgumentException("This mock action does not exist " + action);
      }
      // The stub target becomes the argument of `when`, parenthesized if needed, and the stubbed
      // method is then called on the result.
      MethodInvocation whenExpression =
          invocations.invoke(
              doExpression,
              "when",
              invocations.parenthesizeIfNeeded(targetExpression(stub))
          );

      // The matchers are rebuilt inside the loop, so each statement gets fresh argument nodes; a
      // JDT node can belong to only one parent.
      List<Expression> arguments = argumentsOf(stub.method());
      MethodInvocation methodInvocation =
          invocations.invokeFull(
              whenExpression,
              stub.method().name(),
              true,
              arguments.toArray(new Expression[arguments.size()]));

      applyToTarget(stub, methodInvocation);
    }
  }

  /**
   * A construction mock has no variable of its own; its stubs live inside the mockConstruction
   * initializer, where the instance is the lambda parameter named by mockName. Any other target
   * uses the expression the body builder already has for it.
   */
  private Expression targetExpression(StubStatement stub) {
    if (stub.target() instanceof ConstructionMockValue) {
      return ast.newSimpleName(mockName);
    } else {
      return expressions.getExpression(stub.target());
    }
  }

  /**
   * <p>Adds an expression to one of the lambdas in our lambda map,
   * identified by its TypeModel.
   *
   * @param expression Statement to be added.
   * @param type TypeModel identifying the lambda.
   */
  private void addStatementToLambda(Expression expression, TypeModel type) {
    // Precondition: a lambda for this type must already be registered in `expressions.lambdas`,
    // and its body must be a Block. A non-block body raises IllegalStateException.
    LambdaExpression lambda = expressions.lambdas.get(type);
    if (lambda.getBody() instanceof Block) {
      Block body = (Block) lambda.getBody();
      body.statements().add(ast.newExpressionStatement(expression));
    } else {
      throw new IllegalStateException("Lambda's body should be a block");
    }
  }

  /**
   * Routes a finished stub expression: construction-mock stubs go into the initializer lambda
   * keyed by the target's type; all others become a statement recorded against the stub's Step.
   */
  private void applyToTarget(StubStatement stub, MethodInvocation expression) {
    if (stub.target() instanceof ConstructionMockValue) {
      addStatementToLambda(
          expression,
          stub.target().type()
      );
    } else {
      expressions.addExpressionStatement(expression, (Step) stub);
    }
  }

  /**
   * Emits a verification as an assertion statement. For a MockedStaticValue target it builds
   * `target.verify(methodRefOrLambda[, times])`, with arguments from the method's default
   * matchers. Otherwise it builds `Mockito.verify(target[, times]).method(matchers)`, using the
   * statement's own argument matchers. In both forms the times argument is left out when
   * verifyTimes returns null.
   */
  public final void verifyStatement(VerifyMockStatement verify) {
    MethodInvocation verifyExpression;
    if (verify.target() instanceof MockedStaticValue) {
      MockedStaticValue target = (MockedStaticValue) verify.target();
      MethodInvocation verificationTimes = verifyTimes(verify.expectedInvocations());

      Expression methodExpression = methodExpression(verify.method());
      Expression targetInstance = expressions.getExpression(target);

      verifyExpression =
          verificationTimes != null
              ? invocations.invoke(targetInstance, "verify", methodExpression, verificationTimes)
              : invocations.invoke(targetInstance, "verify", methodExpression);

      expressions.addAssertionStatement(verifyExpression, (Step) verify);
      return;
    }

    // The mock expression is parenthesized if needed because it becomes an argument and the
    // receiver position of the chained call.
    Expression target = invocations.parenthesizeIfNeeded(expressions.getExpression(verify.target()));
    MethodInvocation verificationTimes = verifyTimes(verify.expectedInvocations());

    Name verifyName = names.memberNameOf("org.mockito.Mockito", "verify");

    if (verificationTimes != null) {
      verifyExpression = invocations.invokeQualified(verifyName, target, verificationTimes);
    } else {
      verifyExpression = invocations.invokeQualified(verifyName, target);
    }

    List<Expression> arguments = argumentExpressions(verify.method(), verify.argumentMatchers());

    verifyExpression =
        invocations.invokeFull(
            verifyExpression,
            verify.method().name(),
            true,
            arguments.toArray(new Expression[arguments.size()]));

    expressions.addAssertionStatement(verifyExpression, (Step) verify);
  }

  /**
   * Converts a number of expected invocations to a verification modifier.
   *
   * @param invocationCount Number of expected invocations.
   * @return the verifier as an expression.
   */
  @Nullable
  private MethodInvocation verifyTimes(int invocationCount) {
    // A count of 0 maps to `Mockito.never()`. A count of 1 returns null, so callers omit the mode
    // and Mockito's default single-call check applies. Larger counts fall to the `atLeast` branch.
    assert invocationCount >= 0 : "VerifyMockStmt.numExpectedInvocations must not be negative.";
    switch (invocationCount) {
      case 0:
        {
          Name invocationName = names.memberNameOf("org.mockito.Mockito", "never");
          return invocations.invokeQualified(invocationName /* no arguments */);
        }
      case 1:
        return null;
      default:
        {
          Name invocationName = names.memberNameOf("org.mockito.Mockito", "atLeast");
          return invocations.invokeQualified(
              invocationName, ast.newNumberLiteral(Integer.toString(1)));
        }
    }
  }

  /**
   * Stubs a static method through the mocked-static target: `target.when(methodRefOrLambda)`
   * followed by one chained call per action in list order. DoNothing becomes
   * `thenAnswer(invocation -> null)`; with parentheses off, the parameter prints without brackets.
   * Return and Throw reuse the instance helpers, and any other action raises
   * IllegalArgumentException.
   */
  public final void whenStatement(StaticStubStatement expectation) {
    Expression methodCall = methodExpression(expectation.method());
    Expression expression = expressions.getExpression(expectation.target());
    MethodInvocation result = invocations.invoke(expression, "when", methodCall);

    for (MockAction action : expectation.actions()) {
      if (action instanceof UnsupportedAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      } else if (action instanceof DoNothingAction) {
        LambdaExpression callbackLambda = invocations.lambdaWithParams("invocation");
        callbackLambda.setParentheses(false);
        callbackLambda.setBody(invocations.nullLiteral());
        result = invocations.invoke(result, "thenAnswer", callbackLambda);
      } else if (action instanceof ReturnAction) {
        result = addThenReturn(result, (ReturnAction) action);
      } else if (action instanceof ThrowAction) {
        result = addThenThrow(result, (ThrowAction) action);
      } else {
        throw new IllegalArgumentException("This mock action does not exist " + action);
      }
    }

    expressions.addExpressionStatement(result, (Step) expectation);
  }

  /**
   * Creates a method reference, or a lambda that calls the method with its argument matchers.
   *
   * @param methodModel Method model of the method we'd like to invoke.
   * @return Call to the method, encoding all arguments.
   */
  private Expression methodExpression(MethodModel methodModel) {
    // The declaring type must be a ClassModel; the cast fails otherwise. With no arguments, the
    // result is a method reference `Type::name`. With arguments, it is a no-parameter lambda
    // calling the method statically with the default matchers, e.g. one matcher m gives `() ->
    // Type.name(m)`.
    ClassModel type = (ClassModel) methodModel.declaringType();
    Name typeName = names.qualifiedNameOf(ClassName.of(type.name()));
    List<Expression> arguments = argumentsOf(methodModel);
    if (arguments.isEmpty()) {
      ExpressionMethodReference methodReference = invocations.methodReference();
      methodReference.setExpression(typeName);
      methodReference.setName(ast.newSimpleName(methodModel.name()));
      return methodReference;
    } else {
      MethodInvocation instanceMethod =
          invocations.invokeOnName(
              typeName, methodModel.name(), arguments.toArray(new Expression[0]));
      LambdaExpression lambda = invocations.lambdaWithParams();

      lambda.setBody(instanceMethod);

      return lambda;
    }
  }

  /** Creates a list of Expressions that represent the arguments for the method we are mocking. */
  private List<Expression> argumentsOf(MethodModel methodModel) {
    // The matchers come from DefaultMatchers for the method, so callers without explicit matchers
    // still get one matcher per parameter.
    return argumentExpressions(methodModel, DefaultMatchers.forMethod(methodModel));
  }

  /**
   * Visits each matcher with a new ArgumentConverter bound to the method, keeping matcher order as
   * argument order. For a varargs method, the last expression is then replaced by anyVarargs for
   * the last matcher's type. `arrayHasNoItems` is taken from `matchesNull` only when that matcher
   * is an InstanceOfMatcher; otherwise it stays false.
   */
  private List<Expression> argumentExpressions(
      MethodModel methodModel, List<ArgumentMatcher> argumentList) {
    List<Expression> invocationArguments =
        argumentList.stream()
            .map(arg -> (Expression) arg.accept(new ArgumentConverter(methodModel)))
            .collect(Collectors.toList());

    // For a varargs method the last matcher is replaced with a matcher for the whole array. This
    // requires at least one matcher, since CollectionUtils.last needs a last element.
    if (methodModel.javaMethod().isVarArgs()) {
      assert !argumentList.isEmpty() && !invocationArguments.isEmpty()
          : "can only set varargs if there are arguments";

      ArgumentMatcher varArgs = CollectionUtils.last(argumentList);

      boolean arrayHasNoItems = false;

      if (varArgs instanceof InstanceOfMatcher) {
        arrayHasNoItems = ((InstanceOfMatcher) varArgs).matchesNull;
      }

      CollectionUtils.setLast(
          invocationArguments,
          anyVarargs(varArgs.type(), arrayHasNoItems));
    }

    return invocationArguments;
  }

  /**
   * Wraps the chain built so far as `previous.thenReturn(value)`, with the value expression taken
   * from the body builder for the action's value.
   */
  private MethodInvocation addThenReturn(MethodInvocation previousExpression, ReturnAction folding) {

    MethodInvocation result;

    result = ast.newMethodInvocation();
    result.setExpression(previousExpression);
    result.setName(ast.newSimpleName("thenReturn"));
    Expression parameter = expressions.getExpression(folding.value);
    result.arguments().add(parameter);

    return result;
  }

  /**
   * Same shape as addThenReturn, producing `previous.thenThrow(exception)`, but the previous
   * expression is parenthesized if needed before it becomes the receiver.
   */
  private MethodInvocation addThenThrow(
      MethodInvocation previousExpression, ThrowAction folding) {

    MethodInvocation result;

    result = ast.newMethodInvocation();
    result.setExpression(invocations.parenthesizeIfNeeded(previousExpression));
    result.setName(ast.newSimpleName("thenThrow"));
    Expression parameter = expressions.getExpression(folding.exception);
    result.arguments().add(parameter);

    return result;
  }

  /**
   * Maps the primitive's runtime class to the matching `Mockito.anyX()` call, e.g. `long` gives
   * `Mockito.anyLong()`. `void` also counts as primitive for `Class.isPrimitive` but matches no
   * branch, so it raises IllegalArgumentException, as does a type without a runtime class once the
   * asserts are off.
   */
  private MethodInvocation anyPrimitive(TypeModel type) {
    assert type.matches(Class::isPrimitive) : "type needs to be a primitive in isAForPrimitive";
    assert type.runtimeClass().isPresent()
        : ("primitive types must have underlying classes, got " + type);

    final Class<?> primitiveClass = type.runtimeClass().get();
    final Name mockitoAnyName;
    if (primitiveClass.equals(int.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyInt");
    } else if (primitiveClass.equals(long.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyLong");
    } else if (primitiveClass.equals(short.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyShort");
    } else if (primitiveClass.equals(float.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyFloat");
    } else if (primitiveClass.equals(double.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyDouble");
    } else if (primitiveClass.equals(boolean.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyBoolean");
    } else if (primitiveClass.equals(byte.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyByte");
    } else if (primitiveClass.equals(char.class)) {
      mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "anyChar");
    } else {
      throw new IllegalArgumentException("Invalid primitive type " + primitiveClass);
    }

    return invocations.invokeQualified(mockitoAnyName /* no arguments */);
  }

  /**
   * Builds `Mockito.<T>any()` by hand, because it needs an explicit type argument. T is the
   * matcher type passed through `TypeNames.boxed`, so the untyped `any()` result fits the
   * parameter position.
   */
  private MethodInvocation anyOfType(ArgumentMatcher matcher) {
    MethodInvocation typeCast;
    typeCast = ast.newMethodInvocation();
    typeCast.setExpression(
        names.qualifiedNameOf(ClassName.of("org.mockito.Mockito")));
    typeCast.setName(ast.newSimpleName("any"));
    typeCast.typeArguments().add(argumentHelper.createGenericType(TypeNames.boxed(matcher.type())));

    return typeCast;
  }

  private MethodInvocation isAMatcher(InstanceOfMatcher matcher) {

    final Name methodName;

    String qualifiedClassName;
    // The class that owns `isA` is chosen by version: `org.mockito.Matchers` for the 1.x versions
    // and `org.mockito.ArgumentMatchers` from 2.1.0 on.
    switch (this.mockitoVersion) {
      case MOCKITO_1_9_5:
      case MOCKITO_1_10_0:
        {
          qualifiedClassName = "org.mockito.Matchers";
          break;
        }
      case MOCKITO_2_1_0:
      case MOCKITO_2_22_0:
      case MOCKITO_3_0_0:
      case MOCKITO_4_0_0:
      case MOCKITO_4_1_0:
      case MOCKITO_5_0_0:
        {
          qualifiedClassName = "org.mockito.ArgumentMatchers";
          break;
        }
      default:
        assert false : "Unsupported Mockito version.";
        qualifiedClassName = null;
    }

    methodName = names.memberNameOf(qualifiedClassName, "isA");

    // The result is `isA(<type literal>)`; the type literal is built from the matcher's type by
    // the AST builder.
    MethodInvocation isA =
        invocations.invokeQualified(methodName, argumentHelper.createTypeLiteral(matcher.type, true));

    return isA;
  }

  /**
   * Builds `ArgumentMatchers.isNull()` and asks AstBuilder how many methods of the owner type
   * accept these parameter types. With more than one candidate, a bare `isNull()` could fit
   * several overloads, so it is cast to the parameter type, giving `(T)
   * ArgumentMatchers.isNull()`.
   */
  private Expression isNullMatcher(TypeModel type, MethodModel methodModel) {
    final Name matcherName;

    matcherName = names.memberNameOf("org.mockito.ArgumentMatchers", "isNull");

    MethodInvocation isNull = invocations.invokeQualified(matcherName /* no arguments */);

    final List<?> signatureTypes =
        AstBuilder.findApplicableMethods(
            methodModel.parameterTypes(), methodModel, methodModel.ownerType(), false);

    if (signatureTypes.size() > 1) {
      // more than one signature fits: cast the matcher to the parameter type.
      return invocations.castTo(isNull, argumentHelper.createGenericType(type));
    } else {
      return isNull;
    }
  }

  /**
   * Builds one matcher standing for the whole varargs array. The array type comes from the builder
   * for primitive components. For reference components it is rebuilt as a simple type named from
   * the component's simple name and the package of `type`, then wrapped as an array. Up to 4.1.0
   * the result is `(T[]) Mockito.any()`; for 5.0.0 it is an isA matcher over an InstanceOfMatcher
   * for the array type.
   */
  private Expression anyVarargs(TypeModel type, boolean arrayHasNoItems) {
    assert type.isArray() : "Type needs to be array in isAForVarArgs";

    Type arrayType;
    if (TypeNames.componentType(type).isPrimitive()) {
      arrayType = argumentHelper.createGenericType(type);
    } else {
      Name elementType =
          names.qualifiedNameOf(
              new ClassName(
                  TypeNames.packageOf(type),
                  TypeNames.simpleNameOf(TypeNames.componentType(type))));
      arrayType = ast.newArrayType(ast.newSimpleType(elementType));
    }

    switch (mockitoVersion) {
      case MOCKITO_1_9_5:
      case MOCKITO_1_10_0:
      case MOCKITO_2_1_0:
      case MOCKITO_2_22_0:
      case MOCKITO_3_0_0:
      case MOCKITO_4_0_0:
      case MOCKITO_4_1_0:
        {
          Name mockitoAnyName = names.memberNameOf("org.mockito.Mockito", "any");
          MethodInvocation any = invocations.invokeQualified(mockitoAnyName /* no arguments */);
          return invocations.castTo(any, arrayType);
        }
      case MOCKITO_5_0_0:
        return isAMatcher(new InstanceOfMatcher(type, true, arrayHasNoItems));
    }

    assert false : "Unsupported Mockito version.";
    return null;
  }

  /**
   * This generates a call to <code>org.mockito.Mockito.mock(...)</code> function.
   */
  public final MethodInvocation mockInstance(TypeLiteral type) {
    Name mockName = names.memberNameOf("org.mockito.Mockito", "mock");
    // Only builds the expression; the caller decides where the returned `mock(...)` call is
    // placed, e.g. as a variable initializer.
    return invocations.invokeQualified(mockName, type);
  }

  /**
   * This generates a call to <code>org.mockito.Mockito.mockStatic(...)</code> function.
   */
  public final MethodInvocation mockStaticInstance(TypeLiteral type) {
    Name mockName = names.memberNameOf("org.mockito.Mockito", "mockStatic");
    // The returned `mockStatic(...)` call is not added to the body here; placing it is left to the
    // caller.
    return invocations.invokeQualified(mockName, type);
  }

  /**
   * This generates a call to <code>org.mockito.Mockito.mockConstruction(...)</code> function with
   * the given initializer.
   */
  public final MethodInvocation mockConstruction(TypeLiteral type, LambdaExpression initializer) {
    Name mockName = names.memberNameOf("org.mockito.Mockito", "mockConstruction");
    // The initializer becomes the second argument. When it comes from mockContextLambda, its first
    // parameter is the `mock` name that construction-mock stubs refer to.
    return invocations.invokeQualified(mockName, type, initializer);
  }

  public final LambdaExpression mockContextLambda() {
    // Parentheses are forced so the two parameters print as `(mock, context) -> ...`. The body is
    // not set here; the caller must supply a Block, since addStatementToLambda appends statements
    // to it.
    LambdaExpression lambda = invocations.lambdaWithParams("mock", "context");
    lambda.setParentheses(true);
    return lambda;
  }

  /**
   * Converts argument matchers to JDT fragments.
   */
  private final class ArgumentConverter implements ArgumentMatcherVisitor<Expression> {
    /**
     * The method being matched; isNullMatcher uses it to check for overloads when deciding whether
     * a cast is needed.
     */
    private final MethodModel method;

    public ArgumentConverter(MethodModel method) {
      this.method = method;
    }

    @Override
    public final Expression convertVarargs(InstanceOfMatcher vararg) {
      if (vararg.type.isPrimitive()) {
        return anyPrimitive(vararg.type);
      }
      if (vararg.matchesNull) {
        switch (mockitoVersion) {
          case MOCKITO_1_9_5:
          case MOCKITO_1_10_0:
            return anyOfType(vararg);
          case MOCKITO_2_1_0:
          case MOCKITO_2_22_0:
          case MOCKITO_3_0_0:
          case MOCKITO_4_0_0:
          case MOCKITO_4_1_0:
          case MOCKITO_5_0_0:
            return isNullMatcher(vararg.type, method);
        }
        assert false : "Unsupported Mockito version.";
        return null;
      }

      return isAMatcher(vararg);
    }

    @Override
    public final Expression convertMatcher(ValueMatcher matcher) {
      // A null constant always becomes `isNull()`, whatever the Mockito version, with a cast when
      // several overloads fit.
      if (matcher.value.constant() == null) {

        return isNullMatcher(((TypedValue) matcher.value).type(), method);
      }

      Expression result;

      // On 1.x, value matchers are loosened to type matchers: `anyX()` for primitives, otherwise a
      // typed `any()`. From 2.1.0 on, the value is matched exactly with `eq`.
      switch (mockitoVersion) {
        case MOCKITO_1_9_5:
        case MOCKITO_1_10_0:
          {
            TypeModel type = ((TypedValue) matcher.value).type();

            if (type.isPrimitive()) {
              result = anyPrimitive(type);
            } else {
              result = anyOfType(matcher);
            }
            break;
          }
        case MOCKITO_2_1_0:
        case MOCKITO_2_22_0:
        case MOCKITO_3_0_0:
        case MOCKITO_4_0_0:
        case MOCKITO_4_1_0:
        case MOCKITO_5_0_0:
          {
            Object matchValue = matcher.value.constant();
            TypeModel matchType = ((TypedValue) matcher.value).type();

            Name matcherName = names.memberNameOf("org.mockito.ArgumentMatchers", "eq");

            // Strings become `eq("text")`. Primitive or boxed values become `eq` of a literal
            // built for the unboxed type, e.g. an Integer 5 gives `eq(5)`. An enum constant
            // becomes `eq(Type.CONSTANT)`, named through the type reference. Any other value falls
            // back to a typed `any()`.
            if (matchType.equals(TypeNames.STRING)) {
              StringLiteral stringLiteral = invocations.stringLiteral((String) matchValue);
              result = invocations.invokeQualified(matcherName, stringLiteral);
            } else if (matchType.isPrimitive() || matchType.unboxed().isPrimitive()) {
              Expression matchedArgument = invocations.literalOf(matchType.unboxed(), matchValue);

              result = invocations.invokeQualified(matcherName, matchedArgument);
            } else if (matchType.isEnum() && matchValue instanceof EnumConstant) {
              Name enumTypeName = names.nameOfTypeRef((ReferenceTypeModel) matchType);
              String enumValue = ((EnumConstant) matchValue).name();
              SimpleName enumName = ast.newSimpleName(enumValue);

              QualifiedName qualifiedName = ast.newQualifiedName(enumTypeName, enumName);
              result = invocations.invokeQualified(matcherName, qualifiedName);
            } else {
              result = anyOfType(matcher);
            }
            break;
          }
        default:
          {
            assert false : "Unsupported Mockito version.";
            result = null;
            break;
          }
      }
      return result;
    }

    @Override
    public final Expression convertTypeMatcher(AnyMatcher argument) {
      // A type-only matcher gives `anyX()` for primitives and a typed `Mockito.<T>any()` for every
      // other type.
      if (argument.type.isPrimitive()) {
        return anyPrimitive(argument.type);
      }

      return anyOfType(argument);
    }
  }
}
