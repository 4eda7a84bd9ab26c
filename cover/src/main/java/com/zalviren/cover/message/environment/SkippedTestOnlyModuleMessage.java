/*
 * Reports that a module was skipped because it holds only test sources, listing the test source
 * directories. Jackson rebuilds the list from the testSourcePaths property through the
 * @JsonCreator constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SkippedTestOnlyModuleMessage extends EnvironmentMessage implements NotRefactorable {
    public final List<Path> testSourcePaths;

    @JsonCreator
    public SkippedTestOnlyModuleMessage(@JsonProperty("testSourcePaths") List<Path> testSourcePaths) {
        // The list is stored as passed, with no copy, so later changes made through the caller's
        // reference show through this field.
        this.testSourcePaths = testSourcePaths;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The list prints in its toString form. The empty sample gives "Skipped test-only module
        // []", and the second sample gives two bracketed, comma-separated absolute paths.
        return "Skipped test-only module " + testSourcePaths;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample("Sample with no test-sources",
                        new SkippedTestOnlyModuleMessage(Collections.emptyList()))
                .addSample("Sample with multiple test-sources",
                        new SkippedTestOnlyModuleMessage(Arrays.asList(
                                Paths.get("src/test/java").toAbsolutePath(),
                                Paths.get("src/test/kotlin").toAbsolutePath())))
                .build();
    }
}
