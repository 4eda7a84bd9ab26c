/*
 * Fixes typing in a test's program and then writes it out, in three passes over the body's
 * statements. The first pass replaces each Class.forName call that has a literal class name with a
 * conversion to Class of that class. The second pass repeats type-argument inference for every
 * method call. In the same pass it narrows the return type of instance calls passed where a
 * parameterized type is expected, until a round changes nothing or 1000 rounds have run. The third
 * pass wraps each static-call receiver or argument whose type its parameter does not accept. The
 * result is then written through JdtWriter with the stored configuration.
 */
package com.zalviren.cover.ris.mock;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.ClassSetUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.tir.MismatchException;
import com.zalviren.tir.ProgramBuilder;
import com.zalviren.tir.ProgramBuilders;
import com.zalviren.tir.ProgramContext;
import com.zalviren.tir.TirSource;
import com.zalviren.tir.steps.InstanceMethodCall;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.steps.StaticMethodCall;
import com.zalviren.tir.expr.Value;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.types.model.reference.TypeReference;
import com.zalviren.tir.type.ClassRef;
import com.zalviren.tir.types.ClassRefs;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.typing.constraints.refs.ArgumentList;
import com.zalviren.tir.types.action.kind.InvocationAction;
import com.zalviren.tir2jdt.JdtWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The configuration is kept only for the final write.
 */
public class ForNameRewriter extends PipelineStage {
  private static final Logger logger = LoggerFactory.getLogger(ForNameRewriter.class);

  private final Configuration configuration;

  public ForNameRewriter(Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public final void execute(TestDocument test) {
    final ProgramContext tir = test.tir;
    // globally search for invocation Class.forName and compute proper Class<T> reference
    for (int i = 0; i < tir.getBody().getStatements().size(); ++i) {
      // The statement is fetched by index on every step, with the size read again each time.
      TypeReference statement = tir.getBody().getStatements().get(i);
      if (statement instanceof MethodCall) {
        MethodCall methodCall = (MethodCall) statement;
        final Invocation invocation = methodCall.getAction().getInvocation();
        // The match uses only the raw declaring type and the method name, so every forName
        // overload matches.
        if (invocation.getDeclaringType().getRawType().equals(Class.class)
            && invocation.getName().equals("forName")) {
          final List<TypeReference> args = methodCall.getArguments();
          assert !args.isEmpty() : "Expected non-empty arguments";
          TypeReference arg0 = args.get(0);
          // Only a literal name can be resolved here; a computed first argument leaves the call
          // untouched.
          if (arg0 instanceof Literal) {
            Literal literal = (Literal) arg0;
            String className = literal.getValue().toString();
            ClassRef classRef = tir.getTypes().forName(className);
            // A name that resolves to the primitive void is skipped, since void cannot be a type
            // argument of Class.
            if (classRef.getRawType() != java.lang.Void.TYPE) {
              // A primitive is swapped for the class given by ClassSetUtils.toObjectClass, because
              // type arguments must be reference types.
              if (classRef.isPrimitive()) {
                Class<?> clazz = classRef.getRawType();
                clazz = ClassSetUtils.toObjectClass(clazz);
                classRef = ClassRefs.of(clazz).getType();
              }
              ClassRef newType =
                  tir.getTypes()
                      .parameterized(
                          Class.class.getName(),
                          Collections.singletonList(classRef));
              // The call is replaced by a conversion of itself to the parameterized Class type
              // built above.
              ProgramBuilder builder = ProgramBuilders.forReplacing(tir, methodCall);
              builder.replace(methodCall, builder.convert(ArgumentList.of(newType), methodCall));
            }
          }
        }
      }
    }

    // iterate over all methods calls, and infer type arguments when possible
    List<MethodCall> methodCalls =
        tir.getBody().getStatements().stream()
            .filter(MethodCall.class::isInstance)
            .map(MethodCall.class::cast)
            .collect(Collectors.toList());
    // repeat until a round changes nothing, at most 1000 rounds
    for (int k = 0; k < 1_000; ++k) {
      // A round counts as changed if any call reports inferred type arguments or a narrowed
      // argument invocation.
      boolean changed = false;
      for (MethodCall methodCall : methodCalls) {
        boolean result = false;
        result |= TypeArgumentInferrer.inferTypeArguments(methodCall);
        // refine the return type of instance calls passed where a parameterized type is expected
        final Invocation invocation = methodCall.getAction().getInvocation();
        final ClassRef[] types = invocation.getParameterTypes();
        final Type[] reflectTypes =
            Objects.requireNonNull(invocation.getExecutable().getGenericParameterTypes());
        List<TypeReference> args = methodCall.getArguments();
        // Pairing parameters with arguments by position needs equal counts; a mismatch aborts the
        // stage with MismatchException.
        if (types.length != methodCall.getArguments().size()) {
          throw new MismatchException(tir, "Mismatch: number of arguments and formal parameters");
        }
        for (int j = 0; j < types.length; ++j) {
          ClassRef type = types[j];
          // Only parameterized parameters are considered in this pass; all parameters are checked
          // in the wrapping pass below.
          if (!types[j].isParameterized()) {
              continue; // nothing to do, not a parameterized type
          }
          type = Objects.requireNonNull(type);
          ClassRef parameterType = resolveParameterType(reflectTypes, methodCall, type, j);
          TypeReference arg = args.get(j);
          ClassRef argType = arg.getTypeInfo().getType();
          // The argument is compared against the normalized resolved type, and equal types need no
          // work.
          ClassRef expectedType = parameterType.normalized();
          if (argType.equals(expectedType)) {
              continue; // we're good, nothing to do
          }
          // Only an argument type the expected type already accepts is narrowed; anything else is
          // left to the wrapping pass.
          if (!expectedType.accepts(argType)) { // only accepted argument types are refined
            continue;
          }
          // Only an instance method call can be retyped, by giving it a new invocation action.
          if (arg instanceof InstanceMethodCall) {
            InstanceMethodCall expr = (InstanceMethodCall) arg;
            ClassRef subtype = expectedType.asSubtype(argType.getRawType());
            if (subtype != null) {
              Invocation actualInvocation = expr.getAction().getInvocation();
              ClassRef[] newTypes = actualInvocation.getArgumentTypes().toArray(new ClassRef[0]);
              // The new invocation keeps the executable and argument types and takes the subtype
              // as its return type, which the assertion below checks.
              Invocation newType =
                  Invocation.of(subtype, actualInvocation.getExecutable(), newTypes);
              assert (subtype.equals(newType.getReturnType()))
                  : String.format(
                      "Expected subtype.equals(newType.getReturnType()) but subtype = %s and newType.getReturnType() = %s",
                      subtype.getRawType().getName(), newType.getReturnType().getRawType().getName());
              expr.setAction(InvocationAction.of(newType));
              // Only a real change marks the round as changed, so setting the same invocation
              // again does not keep the loop running.
              if (!actualInvocation.equals(newType)) {
                result = true;
              }
            }
          }
        }
        changed |= result;
      }
      // The loop stops at the first round without a change; after 1000 rounds it stops regardless.
      if (!changed) {
        break;
      }
    }

    // wrap every argument whose type is not accepted by its parameter
    List<TypeReference> sortedList = new ArrayList<>(tir.getBody().getStatements());

    // Iterating over a copy keeps the loop independent of any changes that wrapping makes to the
    // body.
    for (TypeReference typeReference : sortedList) {
      // The receiver is checked against the type of the receiver action, and index -1 tells
      // wrapArgument to wrap the receiver. This check and the MethodCall check below are
      // independent, so a statement matching both gets both.
      if (typeReference instanceof StaticMethodCall) {
        StaticMethodCall methodCall = (StaticMethodCall) typeReference;
        ClassRef clazz = ((ArgumentList) methodCall.getAction().getReceiverAction()).getType();
        if (!clazz.accepts(methodCall.getReceiver().getTypeInfo().getType())) {
          wrapArgument(tir, -1, methodCall, clazz);
        }
      }
      if (typeReference instanceof MethodCall) {
        MethodCall call = (MethodCall) typeReference;
        final Invocation invocation = call.getAction().getInvocation();
        final Type[] reflectTypes =
            Objects.requireNonNull(invocation.getExecutable().getGenericParameterTypes());
        final ClassRef[] types = invocation.getParameterTypes();
        List<TypeReference> args = call.getArguments();
        // Here every parameter is checked, parameterized or not, against its type as resolved
        // through the receiver.
        for (int j = 0; j < types.length; ++j) {
          ClassRef type = types[j];
          ClassRef parameterType = resolveParameterType(reflectTypes, call, type, j);
          TypeReference arg = args.get(j);
          ClassRef from = arg.getTypeInfo().getType();
          if (!parameterType.accepts(from)) {
            wrapArgument(tir, j, call, parameterType);
          }
        }
      }
    }
    try {
      // Exceptions from writing are caught and dropped, so the stage itself never fails at this
      // step.
      JdtWriter.write(configuration, new TirSource(test.tir, null));
    } catch (Exception e) {
      // ignore this errors
    }
  }

  /**
   * With a receiver, the reflected generic parameter type at this position is resolved against the
   * receiver's type. Without a receiver, the declared ClassRef is returned unchanged.
   */
  private static ClassRef resolveParameterType(
      Type[] reflectTypes, MethodCall call, ClassRef type, int position) {
    if (call.hasReceiver()) {
      ClassRef thisClass = call.getReceiver().getTypeInfo().getType();
      type = thisClass.resolve(Objects.requireNonNull(reflectTypes[position]));
    }
    return type;
  }

  /**
   * Index -1 selects the receiver; any other index selects that argument. The chosen value is
   * converted to the parameter type by a wrapping builder, and the result is stored back in the
   * same place.
   */
  private static void wrapArgument(
      ProgramContext tir, int j, MethodCall call, ClassRef parameterType) {
    List<TypeReference> args = call.getArguments();
    TypeReference arg = j == -1 ? call.getReceiver() : args.get(j);
    Value wrapped = ProgramBuilders.forWrapping(tir, call)
        .convert(ArgumentList.of(parameterType), arg);
    String position = j == -1 ? "'this'" : String.format("%d-th", j + 1);
    if (j == -1) {
      call.setReceiver(wrapped);
    } else {
      args.set(j, wrapped);
    }
  }
}
