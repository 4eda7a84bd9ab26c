/*
 * Generates Mockito stubbing statements as JDT AST nodes. For a MockInstanceMethod, generateStub
 * builds when(target.method(matchers...)).thenReturn(value) or .thenThrow(exception) and passes
 * that statement, with the action's value, to the ValueBuilder. buildArguments picks one matcher
 * per parameter type, finding each matcher method through ImportHelper and emitting it through
 * InvocationBuilder.buildCall. getWhenMethod and getMockMethod also register static imports on the
 * shared ImportHelper, which lets the unqualified when and mock calls in the output resolve.
 */
package com.zalviren.imports.mocking;

import com.zalviren.convert.ImportHelper;
import com.zalviren.convert.InvocationBuilder;
import com.zalviren.convert.ValueBuilder;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.steps.core.MethodStep;
import com.zalviren.tir.steps.core.actions.AnswerAction;
import com.zalviren.tir.steps.core.actions.ArgumentSpec;
import com.zalviren.tir.steps.core.actions.CallRealMethodAction;
import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.code.mocks.parts.ReturnAction;
import com.zalviren.tir.code.mocks.parts.ThrowAction;
import com.zalviren.tir.steps.mock.MockInstanceMethod;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mockito.AdditionalMatchers;
import org.mockito.Mockito;
import org.mockito.stubbing.OngoingStubbing;

public class MockStatementGenerator
{
  /**
   * Node factory for every node built here; JDT requires that nodes joined into one tree come from
   * the same AST.
   */
  private final AST ast;
  /**
   * Turns MethodRefs plus argument expressions into call nodes, and wraps expressions so they can
   * act as call receivers.
   */
  private final InvocationBuilder invoker;
  /**
   * Converts step values (the mock target, returned values, thrown exceptions) to expressions and
   * emits finished statements.
   */
  private final ValueBuilder valueBuilder;
  /**
   * Shared with the rest of the conversion, so static imports registered here show up in the
   * generated file.
   */
  private final ImportHelper imports;

  public MockStatementGenerator(
      AST ast,
      InvocationBuilder invoker,
      ValueBuilder valueBuilder,
      ImportHelper imports)
  {
    this.ast = ast;
    this.invoker = invoker;
    this.valueBuilder = valueBuilder;
    this.imports = imports;
  }

  /**
   * Emits one stubbing statement per action of the instruction. Because of the checks below, that
   * means at most one statement per call.
   */
  public final void generateStub(MockInstanceMethod instruction)
  {
    // The built chain needs a value-returning call as the argument to when(), so void targets are
    // rejected before any node is built.
    if (instruction.getMethodRef().getReturnType().isVoid())
    {
      throw new IllegalArgumentException("Mocking of void methods unimplemented");
    }
    if (instruction.getActions().size() > 1)
    {
      throw new IllegalArgumentException("Mocking with more than one action is not implemented.");
    }
    // Matchers are built first so they can be attached to the inner call; the cast requires the
    // instruction to also be a MethodStep.
    List<Expression> arguments = buildArguments((MethodStep) instruction);
    MethodInvocation whenCallInner =
        ast.newMethodInvocation();
    {
      whenCallInner.setName(ast.newSimpleName(instruction.getMethodRef().getName()));

      // The mock target becomes the receiver of the stubbed call, e.g. mockObj.size(anyInt()).
      Expression thisRef = this.valueBuilder.toExpression(instruction.getTarget());

      whenCallInner.setExpression(this.invoker.asReceiver(thisRef));
      whenCallInner.arguments().addAll(arguments);
    }

    // No receiver is set on this call, so it renders as a bare when(...), which depends on the
    // static import that getWhenMethod registers.
    MethodInvocation whenCall =
        ast.newMethodInvocation();
    {
      whenCall.setName(ast.newSimpleName(getWhenMethod().getName()));
      whenCall.arguments().add(whenCallInner);
    }
    // Each supported action chains onto the same when(...) node. Answer and call-real-method
    // actions raise IllegalArgumentException.
    for (MockAction action : instruction.getActions())
    {
      if (action instanceof AnswerAction)
      {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      }
      if (action instanceof CallRealMethodAction)
      {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      }
      if (action instanceof ReturnAction)
      {
        // The ValueBuilder gets the statement together with the returned value, which decides how
        // the statement is emitted.
        MethodInvocation stmt = buildThenReturn(whenCall, (ReturnAction) action);
        this.valueBuilder.emitStatement(stmt, ((ReturnAction) action).value);
        continue;
      }
      if (action instanceof ThrowAction)
      {
        MethodInvocation stmt = buildThenThrow(whenCall, (ThrowAction) action);
        this.valueBuilder.emitStatement(stmt, ((ThrowAction) action).exception);
        continue;
      }
      // Any action type other than the four checked above is rejected.
      throw new IllegalArgumentException("This mock action does not exist " + action);
    }
  }

  /**
   * Always throws; static method mocking has no Java output here.
   */
  public static void unsupportedStaticMock()
  {
    throw new UnsupportedOperationException("TIRtoJava for MockStaticMethodStmt is not implemented.");
  }

  /// builds one matcher per parameter: any() for arrays, the matching anyX()
  /// for primitives and or(isA(type), isNull()) for all other types
  private List<Expression> buildArguments(MethodStep call)
  {
    // Kept in step with the arguments list so the varargs branch can read the last parameter's
    // type. Example: foo(int, String) yields anyInt() and or(isA(String.class), isNull()).
    List<ArgumentSpec> valueBuilders = new ArrayList<>();
    ArgumentSpec vb;
    List<Expression> arguments = new ArrayList<>();
    for (TypeInfo argumentType : call.getMethodRef().getParameterTypes())
    {
      vb = new ArgumentSpec(argumentType);
      valueBuilders.add(vb);
      Expression argExp;
      // Arrays get any(type), carrying the array type instead of an isA check.
      if (vb.type.isArray())
      {
        assert vb.type.isArray();
        argExp = anyMatcher(vb.type);
      } else if (vb.type.isPrimitive())
      {
        assert vb.type.isPrimitive();
        final Class uType = vb.type.getRawClass();
        assert uType.isPrimitive();
        Method matcherPointer;
        // Each of the eight primitive types maps to its own anyX matcher, e.g. long maps to
        // anyLong(). A primitive outside these eight raises IllegalArgumentException.
        if (uType.equals(int.class))
        {
          matcherPointer = imports.findMethod(TypeInfo.raw(Mockito.class), "anyInt");
        } else if (uType.equals(long.class))
        {
          matcherPointer =
              imports.findMethod(TypeInfo.raw(Mockito.class), "anyLong");
        } else if (uType.equals(short.class))
        {
          matcherPointer =
              imports.findMethod(TypeInfo.raw(Mockito.class), "anyShort");
        } else if (uType.equals(float.class))
        {
          matcherPointer =
              imports.findMethod(TypeInfo.raw(Mockito.class), "anyFloat");
        } else if (uType.equals(double.class))
        {
          matcherPointer =
              imports.findMethod(TypeInfo.raw(Mockito.class), "anyDouble");
        } else if (uType.equals(boolean.class))
        {
          matcherPointer =
              imports.findMethod(TypeInfo.raw(Mockito.class), "anyBoolean");
        } else if (uType.equals(byte.class))
        {
          matcherPointer =
              imports.findMethod(TypeInfo.raw(Mockito.class), "anyByte");
        } else if (uType.equals(char.class))
        {
          matcherPointer =
              imports.findMethod(TypeInfo.raw(Mockito.class), "anyChar");
        } else
        {
          throw new IllegalArgumentException("Invalid primitive type " + uType);
        }

        MethodRef methodRef =
            MethodRef
                .of(
                    TypeInfo.raw(Mockito.class),
                    matcherPointer);
        // The primitive matchers take no arguments.
        argExp = this.invoker.buildCall(methodRef, Collections.EMPTY_LIST);
      } else
      {
        assert !vb.type.isPrimitive();
        // isA(Class) gets the parameter type as a class literal, e.g. String.class, and the
        // MethodRef is typed with the parameter type.
        Method isAPointer =
            imports.findMethod(TypeInfo.raw(Mockito.class), "isA", Class.class);
        TypeLiteral typeName = this.imports.typeLiteral(vb.type);
        MethodRef isaRef =
            MethodRef
                .of(
                    TypeInfo.raw(
                        Mockito.class),
                    isAPointer,
                    vb.type);
        MethodInvocation isaCall =
            this.invoker
                .buildCall(
                    isaRef,
                    Collections.singletonList(typeName));
        // isNull() is added so the stub also matches calls that pass null, which isA alone would
        // not match.
        Method isNullOrPointer =
            imports.findMethod(TypeInfo.raw(Mockito.class), "isNull");
        MethodRef isNullOrRef =
            MethodRef
                .of(
                    TypeInfo.raw(
                        Mockito.class), isNullOrPointer,
                    vb.type);
        MethodInvocation isNullOrCall =
            this.invoker
                .buildCall(
                    isNullOrRef,
                    Collections.<Expression> emptyList());
        // AdditionalMatchers.or(Object, Object) joins the two matchers into a single argument
        // expression.
        Method orPointer =
            imports.findMethod(TypeInfo.raw(AdditionalMatchers.class), "or",
                      Object.class,
                      Object.class);
        MethodRef orRef =
            MethodRef
                .of(
                    TypeInfo.raw(AdditionalMatchers.class),
                    orPointer,
                    TypeInfo.of(Object.class));
        argExp =
            this.invoker
                .buildCall(
                    orRef,
                    Arrays.<Expression> asList(isaCall, isNullOrCall));
      }

      arguments.add(argExp);
    }
    // For a varargs method the last parameter is an array, so its slot is set to any(arrayType) so
    // the stub matches the variable arguments as one array.
    if (call.getMethodRef().getMethod().isVarArgs())
    {
      // replace last argument with any[]
      assert !valueBuilders.isEmpty();
      assert !arguments.isEmpty();
      ArgumentSpec lastBuilder =
          valueBuilders.get(valueBuilders.size() - 1);
      assert lastBuilder.type.isArray();
      Expression lastMatcher = anyMatcher(lastBuilder.type);
      arguments.set(arguments.size() - 1, lastMatcher);
    }

    return arguments;
  }

  /**
   * Builds stub.thenReturn(value). Reflection only confirms the method exists; its MethodRef
   * supplies just the name. A missing method raises IllegalStateException.
   */
  private MethodInvocation buildThenReturn(Expression stub, ReturnAction action)
  {
    TypeInfo ongoingStubbingUType =
        TypeInfo.of(
            OngoingStubbing.class,
            new TypeInfo[] {
                                TypeInfo.of(Object.class) });

    Method thenReturnPointer;
    try
    {
      thenReturnPointer = OngoingStubbing.class.getMethod("thenReturn", Object.class);
    } catch (Exception ex)
    {
      throw new IllegalStateException("Can't find thenReturn()");
    }
    MethodRef methodRef =
        MethodRef.of(ongoingStubbingUType, thenReturnPointer);
    MethodInvocation inv =
        ast.newMethodInvocation();
    {
      // The when(...) call becomes the receiver, giving the chained form when(x).thenReturn(v).
      inv.setExpression(this.invoker.asReceiver(stub));
      inv.setName(ast.newSimpleName(methodRef.getName()));
    }

    Expression argExp = this.valueBuilder.toExpression(action.value);

    inv.arguments().add(argExp);

    return inv;
  }

  /**
   * Same as buildThenReturn, but looks up the Throwable[] overload of thenThrow and passes the
   * exception expression as its single argument.
   */
  private MethodInvocation buildThenThrow(Expression stub, ThrowAction action)
  {
    TypeInfo ongoingStubbingUType =
        TypeInfo.of(
            OngoingStubbing.class,
            new TypeInfo[] {
                                TypeInfo.of(Object.class) });

    Method thenThrowPointer;
    try
    {
      // getMethod finds only public methods, so this resolves the varargs thenThrow declared on
      // OngoingStubbing.
      thenThrowPointer = OngoingStubbing.class.getMethod("thenThrow", Throwable[].class);
    } catch (Exception ex)
    {
      throw new IllegalStateException("Can't find thenThrow()");
    }
    MethodRef methodRef =
        MethodRef.of(ongoingStubbingUType, thenThrowPointer);
    MethodInvocation inv =
        ast.newMethodInvocation();
    {
      inv.setExpression(this.invoker.asReceiver(stub));
      inv.setName(ast.newSimpleName(methodRef.getName()));
    }

    Expression argExp = this.valueBuilder.toExpression(action.exception);

    inv.arguments().add(argExp);

    return inv;
  }

  /**
   * Resolves Mockito.mock(Class) and registers its static import, so callers can emit an
   * unqualified mock(...) call. Each call registers the import again.
   */
  public final MethodRef getMockMethod()
  {
    MethodRef methodPointer;
    try
    {
      methodPointer =
          MethodRef
              .of(
                  Mockito.class,
                  Mockito.class.getDeclaredMethod("mock", Class.class),
                  TypeInfo.of(Object.class));
    } catch (NoSuchMethodException | SecurityException ex)
    {
      // NoSuchMethodException and SecurityException are both turned into IllegalStateException.
      throw new IllegalStateException("Can't find Mockito.mock()");
    }

    // a static method that is used must also be imported
    this.imports.addStaticImport(Mockito.class.getName(), "mock");

    return methodPointer;
  }

  /**
   * Like getMockMethod, but for when(Object); only the name is used, by generateStub.
   */
  private MethodRef getWhenMethod()
  {
    MethodRef methodPointer;
    try
    {
      methodPointer =
          MethodRef
              .of(
                  Mockito.class,
                  Mockito.class.getDeclaredMethod("when", Object.class),
                  TypeInfo.of(Object.class));
    } catch (NoSuchMethodException | SecurityException ex)
    {
      throw new IllegalStateException("Can't find Mockito.when()");
    }

    this.imports.addStaticImport(Mockito.class.getName(), "when");

    return methodPointer;
  }

  /**
   * Builds a no-argument any() call whose MethodRef is typed with the given type. It is used for
   * array parameters and for the varargs slot.
   */
  private MethodInvocation anyMatcher(TypeInfo type)
  {
    Method anyMethod =
        imports.findMethod(TypeInfo.raw(Mockito.class), "any");
    MethodRef methodRef =
        MethodRef.of(TypeInfo.raw(Mockito.class), anyMethod, type);
    return this.invoker.buildCall(methodRef, Collections.EMPTY_LIST);
  }
}
