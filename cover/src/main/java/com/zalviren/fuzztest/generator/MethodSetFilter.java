/*
 * Tests whether expressions are method calls whose invocation signature is in a given set. A test
 * matches when at least one statement in its body does.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.tir.types.jvm.model.MethodSignature;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.expr.value.ValueExpression;

import java.util.Set;

public final class MethodSetFilter {

    private Set<MethodSignature> methods;

    public MethodSetFilter(Set<MethodSignature> methods) {
        this.methods = methods;
    }

    public final boolean matchesMethodCall(ValueExpression expression) {
        // Any expression that is not a method call, null included, is rejected before the cast.
        if (!(expression instanceof MethodCall)) {
            return false;
        }
        MethodCall call = (MethodCall) expression;
        MethodSignature method = call.getInvocation();
        return this.methods.contains((Object) method);
    }

    public final boolean matchesAnyCall(TestCase test) {
        return test.getBody().<ValueExpression>getStatements().stream().anyMatch(this::matchesMethodCall);
    }
}
