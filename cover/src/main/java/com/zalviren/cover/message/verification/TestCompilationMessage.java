/*
 * Reports that a generated test class failed to compile, holding its source text and the list of
 * compiler errors. Jackson rebuilds it through the constructor's two named properties.
 * getFallbackMessage appends the whole source to a fixed prefix, and samples() gives one case with
 * two errors and one with none.
 */
package com.zalviren.cover.message.verification;

import com.zalviren.cover.commons.system.CompilationError;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Indicates that a generated test did not compile
 */
public class TestCompilationMessage extends VerificationMessage implements NotRefactorable {
    /**
     * test class Java code that failed to compile.
     */
    @AllowedString
    public final String testClassJavaCode;

    public final List<CompilationError> compilerErrors;

    public TestCompilationMessage(@JsonProperty("testClassJavaCode") String testClassJavaCode,
            @JsonProperty("compilerErrors") List<CompilationError> compilerErrors) {

        super();
        this.testClassJavaCode = testClassJavaCode;
        // Stores the caller's list itself, not a read-only wrapper as the validation failing-tests
        // message does, so later changes to the passed list show through this field.
        this.compilerErrors = compilerErrors;

    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Includes the full source, so the four-line MyTest sample makes this fallback text run
        // over several lines.
        return "Test did not compile " + testClassJavaCode;
    }

    static BaseMessageSamples samples() {
        // The first sample uses two different CompilationError constructor forms, one of which
        // passes a null argument.
        return BaseMessageSamples.builder()
                .addSample("Sample with errors",
                        new TestCompilationMessage(
                                "1: package com.example;\n" + "2: class MyTest {\n" + "3:   public void bar() {}\n"
                                        + "4: }",
                                Arrays.asList(
                                        new CompilationError(new File("MyTest.java").getAbsoluteFile(), 42L,
                                                null, "com.example.MyTest",
                                                "com.example.MyTest.testDummy:()V"),
                                        new CompilationError(new File("MyTest.java").getAbsoluteFile(), 43L,
                                                "dummy compilation message"))))
                .addSample("Sample with no errors", new TestCompilationMessage(
                        "1: package com.example;\n" + "2: class Foo {\n" + "3: }", Collections.emptyList()))
                .build();
    }

}
