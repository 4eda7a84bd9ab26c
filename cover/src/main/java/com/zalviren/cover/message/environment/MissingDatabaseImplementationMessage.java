/*
 * Reports that no database implementation was detected, carrying a list of dependencies. The
 * message owns its own mutable list, filled by copying the constructor's argument. It is marked as
 * one that should be refactorable. The samples use two fake example dependencies at versions 1.0.0
 * and 2.0.0, plus an empty list.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MissingDatabaseImplementationMessage extends EnvironmentMessage implements ShouldBeRefactorable {

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with dependencies",
                        new MissingDatabaseImplementationMessage(
                                Arrays.asList(
                                        DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("1.0.0")),
                                        DependencyType.FAKE_EXAMPLE_DEPENDENCY_TWO.makeDependency(new Semver("2.0.0"))
                                )
                        )
                )
                .addSample(
                        "Sample with no dependencies",
                        new MissingDatabaseImplementationMessage(Collections.emptyList())
                )
                .build();
    }

    /**
     * The initializer runs before the constructor body, so addAll always has a list to fill. The
     * reference is final, but the list's contents are not.
     */
    public final List<Dependency> dependencies = new ArrayList<>();

    public MissingDatabaseImplementationMessage(
            @JsonProperty("dependencies") List<Dependency> dependencies
    ) {
        // Copies the elements, so later changes to the caller's list do not reach this one, and an
        // immutable argument such as Collections.emptyList() is fine. A null argument throws a
        // NullPointerException.
        this.dependencies.addAll(dependencies);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "No database implementation detected";
    }
}
