/*
 * Describes a refactoring step that replaces an existing dependency with a recommended one through
 * a build tool. accept routes it to the matching PrimitiveVisitor overload, and isUpgrade lets a
 * visitor tell an upgrade apart from any other change.
 */
package com.zalviren.cover.message.refactoring;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;

/**
 * Replace {@link AdjustDependencyPrimitive#existingDependency()} with
 * {@link AdjustDependencyPrimitive#recommendedDependency()} via build tool
 * {@link AdjustDependencyPrimitive#buildTool()}
 */

public class AdjustDependencyPrimitive extends RefactoringPrimitive {

    public Dependency existingDependency;
    public Dependency recommendedDependency;
    public BuildTool buildTool;

    public AdjustDependencyPrimitive(final Dependency existingDependency,
                                     final Dependency recommendedDependency,
                                     final BuildTool buildTool) {
        this.existingDependency = existingDependency;
        this.recommendedDependency = recommendedDependency;
        this.buildTool = buildTool;
    }

    public Dependency existingDependency() {
        return existingDependency;
    }

    public Dependency recommendedDependency() {
        return recommendedDependency;
    }

    public BuildTool buildTool() {
        return buildTool;
    }

    /**
     * Delegates to the existing dependency with the recommended one as the argument, so
     * existingDependency must be non-null. The answer comes entirely from Dependency.isUpgrade.
     */
    public boolean isUpgrade() {
        return existingDependency.isUpgrade(recommendedDependency);
    }

    @Override
    public <T> T accept(PrimitiveVisitor<T> primitiveVisitor) {
        return primitiveVisitor.visit(this);
    }
}
