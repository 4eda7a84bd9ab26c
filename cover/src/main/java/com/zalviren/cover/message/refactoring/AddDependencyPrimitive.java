/*
 * Describes a refactoring step that adds a list of dependencies using a given build tool. It
 * stores the list exactly as passed in, without copying it. accept dispatches to the visitor
 * overload for this type, so a visitor handles it without casting.
 */
package com.zalviren.cover.message.refactoring;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;

import java.util.List;

/**
 * Add the included {@link AddDependencyPrimitive#getDependencies()} via {@link AddDependencyPrimitive#buildTool}
 */
public class AddDependencyPrimitive extends RefactoringPrimitive {

    public BuildTool buildTool;
    private final List<Dependency> dependencies;

    public AddDependencyPrimitive(final List<Dependency> dependencies,
                                  final BuildTool buildTool) {
        this.dependencies = dependencies;
        this.buildTool = buildTool;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public BuildTool buildTool() {
        return buildTool;
    }

    @Override
    public <T> T accept(PrimitiveVisitor<T> primitiveVisitor) {
        return primitiveVisitor.visit(this);
    }
}
