/*
 * Adds assertions to a finished test by running an AssertionGenerator over it. create reads what
 * it needs from a FuzzTestSession, whose Spring proxy must already be set. addAssertions builds a
 * new generator and context for each test, so no assertion state carries over between tests.
 */
package com.zalviren.fuzztest.generator.core;

import com.zalviren.index.MethodIndex;
import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.AssertionOptions;
import com.zalviren.assertion.generator.core.AssertionRecorder;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.generator.AssertionAdder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;

import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nullable;

public class AssertionAddingGenerator implements AssertionAdder {
    /**
     * The session's observer index; it serves as the generator's configuration and as the basis of
     * each test's AssertionContext.
     */
    private final MethodIndex generatorConfig;
    /**
     * Soft per-method timeout from the session configuration, passed in milliseconds to each
     * generation run.
     */
    private final long softTimeoutMillis;
    private final InstantiateTypeParameters testMapper;
    private final MessageFormatter messageFormatter;
    private final SpringProxy lookup;
    private final ClassLoader classLoader;

    private AssertionAddingGenerator(MethodIndex generatorConfig,
                                     long softTimeoutMillis,
                                     InstantiateTypeParameters testMapper,
                                     SpringProxy lookup, SandboxClassLoader classLoader,
                                     MessageFormatter messageFormatter) {
        this.generatorConfig = generatorConfig;
        this.softTimeoutMillis = softTimeoutMillis;
        this.testMapper = testMapper;
        this.lookup = lookup;
        this.classLoader = classLoader;
        this.messageFormatter = messageFormatter;
    }

    public static AssertionAddingGenerator create(FuzzTestSession session,
                                                  String irId) {
        // Checked only when Java assertions are enabled; with them off, a null proxy is stored
        // without error.
        assert (Objects.nonNull(session.getSpringProxy())) :
            "Lite spring proxy should have been initialized before scenarios";
        // The type-parameter instantiator is built for this IR id with the user class loader and
        // the observer index.
        return new AssertionAddingGenerator(
                session.getObserverIndex(),
                session.getConfiguration()
                        .getPerMethodTimeouts()
                        .getSoftTimeout()
                        .toMillis(),
                new InstantiateTypeParameters(
                        irId,
                        session.getUserClassLoader(),
                        session.getObserverIndex()
                ),
                session.getSpringProxy(),
                session.getUserClassLoader(),
                session.getConfiguration().getMessageFormatter());
    }

    @Override
    public TestCase addAssertions(TestCase init, @Nullable ResultMatcherSettings resultMatcher, @Nullable SpringProxy originLookup) {
        AssertionGenerator generator = new AssertionGenerator(
                this.generatorConfig,
                AssertionContext.create(
                        init,
                        this.generatorConfig
                )
        );
        AssertionOptions options = AssertionOptions.defaults();
        // Runs with an empty set, a false flag and default options, names the class of the method
        // under test, and records through a recorder built with the same options; the generator's
        // output is returned as the new test.
        return generator.generate(init, Collections.emptySet(), false, testMapper,
                softTimeoutMillis, options, init.getMethodUnderTest().getClassName(),
                new AssertionRecorder(options));
    }
}
