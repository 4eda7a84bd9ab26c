/*
 * Builds a ClassTask describing one class under test from a combiner ChangeSet and hands it to a
 * generation listener. run() places the test class in the package of the subject class, keeping
 * only the simple name from the change set's test class name. It bundles the change set, combiner
 * settings and session configuration into a ChangeSetContext. The ClassTask also carries the
 * session module and the change set's incompleteness reason and skeleton flag.
 */
package com.zalviren.cover.combination;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.changes.ChangeSet.ChangeSetContext;
import com.zalviren.combiner.transform.SourceRenderer;
import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.generation.ClassTask;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.GenerationListener;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.logging.LoggerFactory;

public class CombinationTask implements Task {
    private final MethodGroup classUnderTest;
    private final ChangeSet combinerInput;
    private final GenerationListener resultSink;
    private final SessionContext settings;
    private final CombinerSettings testOptions;

    static {
        LoggerFactory.getLogger(CombinationTask.class);
    }

    public CombinationTask(
        MethodGroup classUnderTest,
        ChangeSet combinerInput,
        CompositeListener resultSink,
        SessionContext settings,
        CombinerSettings testOptions) {
        this.classUnderTest = classUnderTest;
        this.combinerInput = combinerInput;
        this.resultSink = resultSink;
        this.settings = settings;
        this.testOptions = testOptions;
    }

    @Cancellable
    @Override
    public final void run() {
        String packageOfSubjectClass =
                classUnderTest.getPackage();
        String fqn = combinerInput.getTestClassName();
        // Only the text after the last dot is kept, so "a.b.FooTest" gives "FooTest", and a name
        // with no dot is used whole.
        String shortName = fqn.contains(".")
                ? fqn.substring(combinerInput.getTestClassName().lastIndexOf('.') + 1)
                : combinerInput.getTestClassName();
        // The package from the change set's name is dropped, and the short name is combined with
        // the subject class's package instead.
        String testClassName = SourceRenderer.qualify(packageOfSubjectClass, shortName);
        Configuration config = settings.getConfiguration();
        ChangeSetContext context = new ChangeSetContext(combinerInput, testOptions, config);
        ClassTask combinerCanSupplyResults =
                new ClassTask(testClassName, classUnderTest, settings.getModule(), context, combinerInput.getIncompletenessReason(), combinerInput.isSkeleton());
        // run ends once the listener is told the class task has started, and it returns no result
        // of its own.
        resultSink.onClassStarted(combinerCanSupplyResults);
    }
}
