/*
 * Represents a traced method or constructor call as a chain node carrying the invocation record,
 * an optional receiver and the argument expressions, typed by the traced result. The signature
 * held here may be a different object from the one in the record, and toString marks that case as
 * adhoc. The constructor checks, via ASM descriptor parsing, that the argument count fits the
 * signature.
 */
package com.zalviren.cover.ris.expression;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.extraction.model.graph.ExprVisitor;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/** An expression corresponding to a method invocation with zero, one or more arguments */
public final class MethodInvocationExpr extends ChainNode<InvocationRecord> {

    public final MethodSignature method;

    public MethodInvocationExpr(
            StepGraph context,
            MethodSignature method,
            InvocationRecord trace,
            @Nullable Expr receiver,
            Expr... arguments) {
        // The static type is the result element recorded in the trace, not something derived from
        // the descriptor.
        super(context, trace.getResult(), trace, receiver, arguments);
        this.method = method;
        // ASM parses the descriptor; "(ILjava/lang/String;)V" has 2 argument types, so exactly two
        // argument expressions are required when assertions are on. The receiver is not counted.
        assert Type.getMethodType(method.descriptor).getArgumentTypes().length == arguments.length
                : String.format(
                        "Expected Type.getMethodType(method.descriptor).getArgumentTypes().length == arguments.length but"
                                + " Type.getMethodType(method.descriptor).getArgumentTypes().length = %d and"
                                + " arguments.length = %d",
                        Type.getMethodType(method.descriptor)
                                .getArgumentTypes()
                                .length,
                        arguments.length);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visitExpr(this);
        visitor.visitMethodInvocation(this);
    }

    /**
     * Joins the argument labels with a comma and a space, e.g. "$1, $2"; an empty array yields an
     * empty string.
     */
    private static String describeSteps(Expr[] types) {
        return Arrays.stream(types)
            .map(Expr::getLabel)
            .collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
        String ownerClass = this.method.owner;
        String argsText = describeSteps(this.arguments);

        String label = this.label();
        // This is a reference comparison, so a signature object other than the trace's own is
        // marked adhoc even if it is equal.
        String adhoc = this.method == this.trace.method ? "" : "adhoc, ";

        // There are three output shapes: constructors print Owner(args), calls without a receiver
        // print Owner.name(args), and instance calls print (receiver).name(args), e.g. "$6 =
        // ($2).size() [...]".
        if (this.method.isConstructor()) {
            return String.format(
                    "%s = %s(%s) [%s%s, idx %d]", label, ownerClass, argsText, adhoc, this.trace, this.trace.getStart());
        } else {
            String methodName = this.method.name;

            if (this.receiver == null) {
                return String.format(
                        "%s = %s.%s(%s) [%s%s, idx %d]",
                        label, ownerClass, methodName, argsText, adhoc, this.trace, this.trace.getStart());
            } else {
                String receiverLabel = this.receiver.label();
                return String.format(
                        "%s = (%s).%s(%s) [%s%s, idx %d]",
                        label, receiverLabel, methodName, argsText, adhoc, this.trace, this.trace.getStart());
            }
        }
    }
}
