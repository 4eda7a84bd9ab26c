/*
 * Reports a Spring dependency combination that may not work together: a core dependency, the
 * dependency it clashes with, and a suggested compatible one. Besides the fallback text, it serves
 * as a health-check value, which is read from the clashing dependency's version.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

public class SpringCoreIncompatibleMessage
    extends EnvironmentMessage
    implements HealthCheckValue, ShouldBeRefactorable {
    public final Dependency coreDependency;
    public final Dependency incompatibleDependency;
    public final Dependency compatibleDependency;

    public SpringCoreIncompatibleMessage(
        @JsonProperty("coreDependency") Dependency coreDependency,
        @JsonProperty("incompatibleDependency") Dependency incompatibleDependency,
        @JsonProperty("compatibleDependency") Dependency compatibleDependency) {
        this.coreDependency = coreDependency;
        this.incompatibleDependency = incompatibleDependency;
        this.compatibleDependency = compatibleDependency;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The text starts with a newline, and each dependency appears through its toString. The
        // core dependency is printed twice: once against the clashing dependency and once against
        // the suggested one.
        return String.format( "\nString value: %s may not be compatible with %s;\n"
            + "%s is better suited with: %s.", coreDependency, incompatibleDependency,
            coreDependency, compatibleDependency);
    }

    static BaseMessageSamples samples() {
        // The sample pairs SPRING_CORE 5.1.2 with SPRING_BOOT 2.0.2 as the clash and SPRING_BOOT
        // 2.6.2 as the suggestion.
        return BaseMessageSamples.of(new SpringCoreIncompatibleMessage(
            DependencyType.SPRING_CORE.makeDependency(new Semver("5.1.2")),
            DependencyType.SPRING_BOOT.makeDependency(new Semver("2.0.2")),
            DependencyType.SPRING_BOOT.makeDependency(new Semver("2.6.2"))));
    }

    @Override
    @JsonIgnore
    public String getCheckValue() {
        // Only the incompatible dependency's version becomes the check value, converted with
        // toString. incompatibleDependency must therefore be non-null.
        return incompatibleDependency.getVersion().toString();
    }
}
