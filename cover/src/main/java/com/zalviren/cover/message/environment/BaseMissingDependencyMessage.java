/*
 * Shared base for messages about missing dependencies. It keeps the build tool and the list of
 * missing dependencies, and turns them into one add-dependency refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.message.refactoring.AddDependencyPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Missing dependency (or dependencies) has to be reported to the developer. The dependencies may be
 * managed by a build system.
 */
public abstract class BaseMissingDependencyMessage extends EnvironmentMessage {

  public final BuildTool buildTool;

  /**
   * A new ArrayList filled by copying the constructor argument's elements, so later changes to the
   * caller's list do not reach this one.
   */
  public final List<Dependency> dependencies = new ArrayList<>();

  /**
   * Delegates with an empty list, giving a message that names no dependencies.
   */
  public BaseMissingDependencyMessage(BuildTool buildTool) {
    this(buildTool, Collections.emptyList());
  }

  public BaseMissingDependencyMessage(
      @JsonProperty("buildTool") BuildTool buildTool,
      @JsonProperty("dependencies") List<Dependency> dependencies) {
    this.buildTool = buildTool;
    this.dependencies.addAll(dependencies);
  }

  @Override
  public List<RefactoringPrimitive> getRefactorings() {
    // Returns exactly one primitive carrying every dependency and the build tool, even when the
    // list is empty.
    return Collections.singletonList(new AddDependencyPrimitive(dependencies, buildTool));
  }
}
