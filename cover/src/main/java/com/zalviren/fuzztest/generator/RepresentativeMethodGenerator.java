/*
 * Falls back to a test plan made of one test case that invokes the representative method of a
 * method group. buildFallbackPlan loads that method with the user class loader and resolves its
 * declaring class and the invocation through InstantiateTypeParameters. It then emits a single
 * statement calling the method with the value nullableValueFor gives for the invocation. The
 * resulting plan is tied to this handler and to a new TestContext.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.fuzztest.session.TestPlan;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TestContext;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.lang.reflect.Executable;
import java.util.Collections;

/**
 * Fallback handler that builds a test plan with a single call to the
 * representative method of its method set.
 */
public final class RepresentativeMethodGenerator extends FailingFuzzHandler {
    /**
     * The same loader loads the representative method and, wrapped in ClassLoaderTypes, backs the
     * test case builder's types.
     */
    private final ClassLoader classLoader;
    private final InstantiateTypeParameters typeResolver;

    public RepresentativeMethodGenerator(
            MethodGroup targets,
            SandboxClassLoader userClassLoader,
            MethodIndex methodIndex,
            BaseMessage reason) {
        // The reason is handed to FailingFuzzHandler together with the targets.
        super(targets, reason);
        this.classLoader = userClassLoader;
        // Type parameters are resolved in the targets' package, using the same user class loader
        // and method index that the caller passed in.
        this.typeResolver = new InstantiateTypeParameters(
                targets.getPackage(), userClassLoader, methodIndex);
    }

    /**
     * Resolves the invocation with no explicit type arguments, which is why an empty TypeFactory
     * array is passed. A LinkageError is rethrown as a BaseException whose message is diagnosed
     * from the error together with the violations recorded by UserCodeSecurityManager.
     */
    @DoesNotCallUserCode
    @Override
    public final TestPlan buildFallbackPlan() {
        try {
            TestCaseBuilder testBuilder =
                    new TestCaseBuilder(new ClassLoaderTypes(classLoader));
            MethodIdentifier exposedMethod =
                    getTargets().getRepresentativeMethod();
            Executable method = exposedMethod.toExecutable(classLoader);
            TirMethod tirMethod =
                    typeResolver.resolveClass(exposedMethod.getClass(classLoader));
            ExecutableInvocation invocation =
                    typeResolver.resolveInvocation(tirMethod, method, new TypeFactory[0]);
            testBuilder.statementFor(invocation,
                    testBuilder.nullableValueFor(invocation));
            return new TestPlan(
                    Collections.singletonList(testBuilder.build()),
                    this,
                    new TestContext());
        } catch (LinkageError e) {
            // Resolving the representative method may load further classes.
            throw new BaseException(
                    LimitationExceptionUtil
                            .diagnoseClassLoadingException(
                                    e,
                                    UserCodeSecurityManager.INSTANCE
                                            .getViolations()));
        }
    }
}
