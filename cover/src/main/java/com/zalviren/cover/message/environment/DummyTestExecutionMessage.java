/*
 * Reports that a dummy test failed to run, holding the build tool, an optional failed task, an
 * optional failure cause and detail lines. Instances come either from the JSON creator constructor
 * or from the Builder. The Builder lets callers set only the parts they know and substitutes an
 * empty list when no details are given. Getters expose each part, while the fallback text mentions
 * only the build tool.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class DummyTestExecutionMessage extends EnvironmentMessage implements ShouldBeRefactorableRequiresRefinement {

    public final BuildTool buildTool;

    /**
     * Null when the failing task is not known, as in the unknown-build-tool sample.
     */
    @Nullable
    @AllowedString
    public final String failedTask;

    /**
     * Null when no cause was captured. The Maven sample shows it may span several lines.
     */
    @Nullable
    @AllowedString
    public final String failureCause;

    public final List<String> errorDetails;

    public DummyTestExecutionMessage(@JsonProperty("buildTool") BuildTool buildTool,
                                     @Nullable @JsonProperty("failedTask") String failedTask,
                                     @Nullable @JsonProperty("failureCause") String failureCause,
                                     @JsonProperty("stdErr") List<String> errorDetails) {
        // Stores the arguments unchanged, and in JSON the detail lines arrive under "stdErr". Only
        // the Builder replaces a missing list, so a direct call can leave errorDetails null.
        this.buildTool = buildTool;
        this.failedTask = failedTask;
        this.failureCause = failureCause;
        this.errorDetails = errorDetails;
    }

    public BuildTool getBuildTool() {
        return buildTool;
    }

    @Nullable
    public String getFailedTask() {
        return failedTask;
    }

    @Nullable
    public String getFailureCause() {
        return failureCause;
    }

    public List<String> getErrorDetails() {
        return errorDetails;
    }

    /**
     * JsonIgnore keeps this static factory out of JSON handling. Because the Builder constructor
     * is private, this method is the only way to get one.
     */
    @JsonIgnore
    public static Builder builder() {
        return new Builder();
    }

    /**
     * JsonIgnoreType makes Jackson skip properties of this type. Fields start null, and each
     * setter overwrites its field and returns the builder for chaining, so calling a setter twice
     * keeps the last value.
     */
    @JsonIgnoreType
    public static final class Builder {
        private BuildTool buildTool;
        private String failedTask;
        private String failureCause;
        private List<String> errorDetails;

        private Builder() {
        }

        public Builder setBuildTool(BuildTool buildTool) {
            this.buildTool = buildTool;
            return this;
        }

        public Builder setFailedTask(String failedTask) {
            this.failedTask = failedTask;
            return this;
        }

        public Builder setFailureCause(String failureCause) {
            this.failureCause = failureCause;
            return this;
        }

        public Builder setErrorDetails(List<String> errorDetails) {
            this.errorDetails = errorDetails;
            return this;
        }

        /**
         * Only the detail list gets a default: an unset errorDetails becomes an empty list, while
         * an unset build tool, task or cause stays null. For example,
         * builder().setBuildTool(BuildTool.GRADLE).build() yields a null task and cause and no
         * detail lines.
         */
        public DummyTestExecutionMessage build() {
            return new DummyTestExecutionMessage(this.buildTool,
                                                 this.failedTask,
                                                 this.failureCause,
                                                 this.errorDetails != null ? this.errorDetails
                                                                           : Collections.emptyList());
        }
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // Only the build tool appears, through its toString. The task, cause and details stay in
        // the structured fields.
        return "Dummy test failed to run using " + buildTool;
    }

    /**
     * Samples show a Gradle compile task failure with compiler output lines, a Maven failure whose
     * cause text spans two lines and has no details, and an unknown tool with a null task and
     * cause.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample("Sample with Gradle build system",
                new DummyTestExecutionMessage(
                    BuildTool.GRADLE,
                    "compileTestJava",
                    "Compilation failed; see the compiler error output for details.",
                    Arrays.asList("C:\\Users\\123\\BaseEntityDiffblueTest.java:16: error: ';' expected",
                        "                assertTrue((new BaseEntity()).isNew())",
                        "                                                      ^",
                        "      1 error")))
            .addSample("Sample with Maven build system",
                new DummyTestExecutionMessage(
                    BuildTool.MAVEN,
                    "testCompile",
                    "Failed to execute goal testCompile on project petclinic: Compilation failure \n" +
                        "/C:/Users/123/BaseEntityDiffblueTest.java:[16,55] ';' expected",
                    Collections.emptyList()))
            .addSample("Sample with Unknown build system",
                new DummyTestExecutionMessage(BuildTool.UNKNOWN, null, null, Collections.emptyList()))
            .build();
    }
}
