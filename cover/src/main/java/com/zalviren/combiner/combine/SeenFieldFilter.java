/*
 * Disables any field action whose printed declaration text matches one this filter has already
 * seen, so only the first occurrence is written. Actions at other locations pass through
 * unchanged, and transform returns the unit as given.
 */
package com.zalviren.combiner.combine;

import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Filter out those fields whose declaration has already been written.
 */
public final class SeenFieldFilter implements TestRewriter {

	private final Set<String> seenFieldNames = new LinkedHashSet<>();

	@Override
	public final CompilationUnit transform(CompilationUnit compilationUnit) {
		return compilationUnit; // Nothing to do here
	}

	@Override
	public final ChangeSetAction visit(BasicCodeGenerationLocation location, ChangeSetAction action) {
		switch (location.getUnderlyingLocation()) {
			case FIELD:
				// Set.add returns false for repeated text. Matching is on the whole declaration,
				// so "int x = 1;" and "int x = 2;" both pass.
				if(!seenFieldNames.add(action.getNode().toString()))
					action.setEnabled(false);
				break;
			default:
				break;
		}
		return action;
	}
}
