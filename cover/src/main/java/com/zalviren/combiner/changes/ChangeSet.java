/*
 * Collects, for one test class, the ordered code generation commands to merge, the optional method
 * group under test, a skeleton flag and an optional reason for incompleteness. The constructor
 * asserts the command list's shape: a CLASS command first, no other CLASS command, and at least
 * one TEST_METHOD command. Separately, a mutable list of MethodChange entries is filled through
 * addEntry, emptied by clearEntries and queried for test methods. Equality and hashing use only
 * the class name and commands. ChangeSetContext pairs a change set with settings and configuration
 * so it can be applied to a SourceFile under the test output directory.
 */
package com.zalviren.combiner.changes;

import com.zalviren.combiner.core.Analysis;
import com.zalviren.combiner.location.BasicCodeGenerationLocation;
import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.combiner.settings.CombinerSettings;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.comments.Comment;
import com.zalviren.shaded.com.github.javaparser.ast.stmt.BlockStmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A model that collects all the source code changes done for a given test class.
 */
public class ChangeSet {

  /**
   * Part of equals and hashCode together with the command list.
   */
  private String testClassName;

  /**
   * Empty when null was passed to the constructor.
   */
  public final Optional<MethodGroup> methodGroupUnderTest;

  /**
   * Commands in merge order; the constructor assertions fix what the first entry must be.
   */
  public final List<CodeGenerationCommand> change;

  private boolean isSkeleton;

  private Optional<BaseMessage> incompletenessReason;

  /**
   * Filled by addEntry after construction; not part of equals, hashCode or toString.
   */
  private final List<MethodChange> changeEntries;

  private final boolean incomplete;

  /**
   * Public entry point; delegates with incomplete passed as false.
   */
  public ChangeSet(
      String testClassName,
      @Nullable MethodGroup methodGroupUnderTest,
      List<CodeGenerationCommand> change,
      boolean isSkeleton,
      Optional<BaseMessage> incompletenessReason) {
    this(
        testClassName,
        methodGroupUnderTest,
        change,
        isSkeleton,
        incompletenessReason,
        /* incomplete= */ false);
  }

  private ChangeSet(
      String testClassName,
      @Nullable MethodGroup methodGroupUnderTest,
      List<CodeGenerationCommand> change,
      boolean isSkeleton,
      Optional<BaseMessage> incompletenessReason,
      boolean incomplete) {
    // Preconditions
    assert !change.isEmpty() : "Change set cannot be empty";
    // These shape checks run only when assertions are enabled; an empty list fails first, before
    // get(0) is reached.
    assert change.get(0).location.getUnderlyingLocation()
            == BasicCodeGenerationLocation.CLASS
        : "Change set must start with class declaration";
    // skip(1) leaves out the leading CLASS command, so any later CLASS command fails the check.
    assert change.stream()
            .skip(1)
            .noneMatch(
                command ->
                    command.location.getUnderlyingLocation()
                        == BasicCodeGenerationLocation.CLASS)
        : "Change set may declare at most one class";
    assert change.stream()
            .anyMatch(
                command ->
                    command.location.getUnderlyingLocation()
                        == BasicCodeGenerationLocation.TEST_METHOD)
        : "Change set must contain at least one test method";

    this.testClassName = testClassName;
    // Wraps the nullable argument so callers read an Optional.
    this.methodGroupUnderTest = Optional.ofNullable(methodGroupUnderTest);
    this.change = change;
    this.isSkeleton = isSkeleton;
    this.incompletenessReason = incompletenessReason;

    // Each change set starts with no entries, even when it is equal to another one.
    this.changeEntries = new ArrayList<>();
    this.incomplete = false;
  }

  /**
   * Appends without checking for duplicates, so the same change added twice is reported twice.
   */
  public final void addEntry(MethodChange methodChange) {
    changeEntries.add(methodChange);
  }

  /**
   * Strips comments from a copy of the method and joins its body statements with commas. Returns
   * null if the method has no body.
   */
  @Nullable
  public static String getBodyText(MethodDeclaration elem) {
    // Works on a clone so removing comments leaves the caller's declaration untouched.
    final MethodDeclaration clone = elem.clone();
    Optional<BlockStmt> body = clone.getBody();
    if (body.isPresent()) {
      final BlockStmt blockStmt = body.get();
      for (Comment allContainedComment :
          blockStmt.getAllContainedComments()) {
        allContainedComment.remove();
      }
      // Statements are joined with a bare comma: a body holding int a = 1; f(a); and a line
      // comment gives "int a = 1;,f(a);".
      return blockStmt.getStatements().stream().map(Node::toString)
          .collect(Collectors.joining(","));
    }
    return null;
  }

  /**
   * Looks only at the recorded entries, not at the TEST_METHOD commands asserted in the
   * constructor.
   */
  public final boolean hasTestMethods() {
    return changeEntries.stream().anyMatch(MethodChange::isTestMethod);
  }

  /**
   * Entries that pass isTestMethod have a non-null identifier, so the list holds no nulls.
   */
  public final List<MethodIdentifier> getTestMethods() {
    return changeEntries.stream()
        .filter(MethodChange::isTestMethod)
        .map(MethodChange::getMethodIdentifier)
        .collect(Collectors.toList());
  }

  public final void clearEntries() {
    changeEntries.clear();
  }

  @Override
  public String toString() {
    // Leaves out the method change entries.
    return "ChangeSet{"
        + "testClassName='"
        + testClassName
        + '\''
        + ", methodGroupUnderTest='"
        + methodGroupUnderTest
        + '\''
        + ", change="
        + change
        + ", isSkeleton="
        + isSkeleton
        + ", incompletenessReason="
        + incompletenessReason
        + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ChangeSet changeSet = (ChangeSet) o;
    // Sets with the same class name and commands are equal even if their skeleton flag, reason,
    // method group or entries differ; hashCode uses the same two fields.
    return Objects.equals(testClassName, changeSet.testClassName)
        && Objects.equals(change, changeSet.change);
  }

  @Override
  public int hashCode() {
    return Objects.hash(testClassName, change);
  }

  public final boolean isIncomplete() {
    return incomplete;
  }

  public final String getTestClassName() {
    return testClassName;
  }

  public final boolean isSkeleton() {
    return isSkeleton;
  }

  public final Optional<BaseMessage> getIncompletenessReason() {
    return incompletenessReason;
  }

  /**
   * A change set with what it takes to merge it: where the test files are, and the configuration
   * of the run.
   */
  public static final class ChangeSetContext implements Analysis {

    /**
     * Applied to the new SourceFile on every apply call.
     */
    private final ChangeSet changeSet;

    private final CombinerSettings settings;

    private final Configuration configuration;

    public ChangeSetContext(
        ChangeSet changeSet, CombinerSettings settings, Configuration configuration) {
      this.changeSet = changeSet;
      this.settings = settings;
      this.configuration = configuration;
    }

    /**
     * The path is the configuration's test output directory resolved against the relative path the
     * settings derive from the class name.
     */
    @Override
    public SourceFile apply(String testClassName) {
      SourceFile sourceFile = new SourceFile(
          configuration.getTestOutputDirectory().resolve(settings.resolve(testClassName)),
          configuration);
      // Applies this context's change set, whatever class name was passed in.
      sourceFile.apply(changeSet);
      return sourceFile;
    }
  }
}
