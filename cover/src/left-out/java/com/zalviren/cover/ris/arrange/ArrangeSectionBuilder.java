/*
 * Walks the recorded steps of a StepGraph and fills one TypeMaps with what the arrange section of
 * a generated test needs. For each top-level method call it records the resolved Invocation and
 * value type, and for every value that the call or a field assignment reaches it records a
 * resolved type. arrange resolves and checks the top-level calls, then hands receivers, arguments
 * and field values to recordStep. recordStep dispatches by expression kind and recurses through
 * array elements, array indices, bean constructor arguments and mocked call outcomes. The TypeMaps
 * is created once per builder and never reset, so repeated arrange calls add to and return the
 * same maps.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.commons.reflect.Accessor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.testgen.recording.graph.actions.ActionOutcome;
import com.zalviren.cover.ris.testgen.recording.graph.actions.ActionReturn;
import com.zalviren.cover.ris.testgen.recording.graph.actions.ActionThrow;
import com.zalviren.cover.ris.testgen.recording.graph.actions.ActionVoid;
import com.zalviren.cover.ris.testgen.recording.graph.actions.InvocationSite;
import com.zalviren.cover.ris.testgen.recording.graph.actions.MethodActions;
import com.zalviren.cover.ris.expression.ArrayAccessExpr;
import com.zalviren.cover.ris.expression.ArrayExpr;
import com.zalviren.cover.ris.expression.BeanExpr;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.FieldAccessExpr;
import com.zalviren.cover.ris.expression.InstanceFieldExpr;
import com.zalviren.cover.ris.expression.LiteralExpr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.expression.UnknownExpr;
import com.zalviren.cover.ris.expression.VariableExpr;
import com.zalviren.cover.ris.resolution.StepResolver;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.tir.type.Invocation;
import com.zalviren.tir.typing.ResolvedType;
import com.zalviren.tir.typing.constraints.refs.ArgumentList;
import com.zalviren.tir.ExpressionBuilder;

import java.lang.reflect.Executable;

public class ArrangeSectionBuilder {

    /**
     * Used only to build the Invocation of each mocked call site in recordMethodActions.
     */
    private final ExpressionBuilder typeSystem;
    private final TypeMaps arrangeResult;
    private final StepResolver valueBuilder;
    private final AccessChecker packageAccess;
    private final String packageName;

    public ArrangeSectionBuilder(ExpressionBuilder typeSystem,
                                 StepResolver valueBuilder,
                                 AccessChecker packageAccess, String packageName) {
        this.typeSystem = typeSystem;
        this.arrangeResult = new TypeMaps();
        this.valueBuilder = valueBuilder;
        this.packageAccess = packageAccess;
        this.packageName = packageName;
    }

    public final TypeMaps arrange(StepGraph stepGraph) {
        for (ChainNode node : stepGraph.getStepValues()) {
            if (node instanceof MethodInvocationExpr) {
                MethodInvocationExpr step = (MethodInvocationExpr) node;

                // The Invocation is stored before the checks below run, so it stays in the map
                // even when one of them throws.
                Invocation invocation = valueBuilder.resolveMethod(step);
                arrangeResult.methods.put(step, invocation);

                // Only the length of the resolved argument types is used, as a consistency check.
                // For example, a recorded call with 2 arguments against a signature of 3
                // parameters throws here, instead of leaving a parameter with no recorded value.
                final ResolvedType[] arguments = invocation.getArgumentTypes();
                if (arguments.length != step.arguments.length) {
                    throw new RuntimeException(String.format(
                            "Recorded call to '%s' had %d arguments, but method signature has %d parameters",
                            step.method.getDisplayName(), step.arguments.length, arguments.length));
                }

                Executable methodForCall = invocation.getExecutable();
                // Check that the method selected can be accessed from the package we are generating tests in.
                Executable foundMethod = ExecutableLookup.findExecutable(packageAccess, methodForCall, packageName);
                // The comparison is by identity, so the lookup must return the very Executable the
                // resolver chose. Any other result, such as a different overload that is visible
                // from the package, fails the check.
                if (methodForCall != foundMethod) {
                    throw new AssertionError(String.format("Method '%s' selected for the arrange section but is not visible in package '%s'",
                            invocation, packageName));
                }

                arrangeResult.types.put(step, valueBuilder.resolveValue(step));

                if (step.instance != null) {
                    // An instance method call needs a collaborating object to invoke a method on
                    recordStep(step.instance);
                }

                // Every argument is passed on, but recordStep gives nested method invocations no
                // entry.
                for (int i = 0; i < step.arguments.length; i++) {
                    recordStep(step.arguments[i]);
                }
            } else {
                // Any other graph value is taken to be a field assignment. With assertions
                // disabled, a different kind fails at the cast below with ClassCastException.
                assert node instanceof InstanceFieldExpr
                        : String.format("Expected %s instanceof PutFieldInitStep", node);
                InstanceFieldExpr step = (InstanceFieldExpr) node;

                if (step.instance != null) {
                    recordStep(step.instance);
                }
                // The field step itself gets no type entry; only its target object and its
                // assigned value are recorded.
                recordStep(step.value);
            }
        }
        return arrangeResult;
    }

    /**
     * No earlier entry is checked, unlike for beans and mocks, so an array reached twice is
     * resolved and its elements walked again.
     */
    private void recordConstructorStep(ArrayExpr step) {
        arrangeResult.types.put(step, valueBuilder.resolveValue(step));
        // Array construction steps reference each of the elements in the array.
        for (Expr expr : step.arguments) {
            recordStep(expr);
        }
    }

    private void recordArrayStep(ArrayAccessExpr step) {
        arrangeResult.types.put(step, valueBuilder.resolveValue(step));
        recordStep(step.array);
        recordStep(step.index);
    }

    private void recordObjectCreationStep(StepResolver inference, BeanExpr step) {
        ResolvedType typeValue = inference.resolveValue(step);

        // put returns the previous mapping. A bean reached a second time, whether shared by two
        // steps or met through a cycle, is re-typed, but its arguments are not walked again, which
        // keeps the recursion finite.
        ResolvedType previous = arrangeResult.types.put(step, typeValue);
        if (previous != null) {
            return;
        }

        for (Expr expr : step.arguments) {
            assert expr instanceof BeanExpr || expr instanceof MethodActions || expr instanceof UnknownExpr || expr.type.isSpecific()
                    : String.format("Expected %s has null value or specific type", expr);
            recordStep(expr);
        }
    }

    private void recordMethodActions(MethodActions step) {
        // The check comes before resolving, so a mock seen again is neither re-resolved nor
        // re-walked.
        if (arrangeResult.types.containsKey(step)) {
            return;
        }

        ResolvedType typeValue = valueBuilder.resolveValue(step);
        arrangeResult.types.put(step, typeValue);

        for (InvocationSite callSite : step.getCallSites()) {
            Accessor method = callSite.signature.getAccessor();
            // The receiver is the mock's own resolved type, so each stubbed method is typed as if
            // it were called on that mock.
            Invocation invocation
                    = typeSystem.invoke(
                            ArgumentList.of(typeValue),
                            method,
                            new ArgumentList[0])
                    .build();
            arrangeResult.actionMethods.put(callSite, invocation);

            for (ActionOutcome action : callSite.getOutcomes()) {
                // Void outcomes carry no value to arrange, while returned values and thrown
                // exceptions are recorded like any other step.
                if (action instanceof ActionVoid) {
                    continue;
                }
                assert action instanceof ActionReturn
                        || action instanceof ActionThrow
                        : String.format("Expected %s instanceof ActionReturn or ActionThrow", action);

                Expr expr = action.getStep();
                assert expr != null
                        : "ActionThrow and ActionReturn should contain non null step";

                recordStep(expr);
            }
        }
    }

    /**
     * Nested method invocation values get no entry here; only those that are graph values are
     * typed, in arrange. Each kind in the final branch is typed directly, without recursion.
     */
    private void recordStep(Expr step) {
        if (step instanceof ArrayExpr) {
            recordConstructorStep((ArrayExpr) step);
        } else if (step instanceof ArrayAccessExpr) {
            recordArrayStep((ArrayAccessExpr) step);
        } else if (step instanceof MethodActions) {
            recordMethodActions((MethodActions) step);
        } else if (step instanceof BeanExpr) {
            recordObjectCreationStep(valueBuilder, (BeanExpr) step);
        } else if (step instanceof MethodInvocationExpr) {
            // pass
        } else {
            arrangeResult.types.put(step, valueBuilder.resolveValue(step));
            assert step instanceof UnknownExpr ||
                    step instanceof LiteralExpr ||
                    step instanceof VariableExpr ||
                    step instanceof FieldAccessExpr
                    : String.format("Expected %s instance of UndefinedInitStep, LiteralInitStep, ClassInitStep, or GetStaticFieldInitStep", step);

        }
    }
}
