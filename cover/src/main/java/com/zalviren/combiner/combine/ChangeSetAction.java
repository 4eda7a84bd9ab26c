package com.zalviren.combiner.combine;

import com.zalviren.combiner.changes.ChangeSet;
import com.zalviren.combiner.changes.MethodChange;
import com.zalviren.combiner.location.CodeGenerationCommand;
import com.zalviren.combiner.location.CodeGenerationLocation;
import com.zalviren.combiner.location.SourcePosition;
import com.zalviren.shaded.com.github.javaparser.JavaParser;
import com.zalviren.shaded.com.github.javaparser.ParseResult;
import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;

import java.util.Comparator;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A class that stores information about how to merge a specific sub-change into an existing {@link TestMerger}.
 *
 * @param <T> The kind of AST node we expect to parse for this kind of combine action.
 */
public abstract class ChangeSetAction<T extends Node> {

  // This will be null until we have parsed the snippet.
  @Nullable
  private T node;

  // The comment in the body of the method, if any.
  private String comment = "";

  // Set when a node is stored; a pass may clear it again.
  private boolean marked;

  // Cleared by a pass that drops the snippet: a disabled action is not applied.
  private boolean enabled = true;

  /**
   * Command whose content is parsed and whose location decides where the result is placed and how
   * it is reported.
   */
  private CodeGenerationCommand source;

  ChangeSetAction(CodeGenerationCommand source) {
    this.source = source;
  }

  /**
   * Parse the body text into the associated AST node. Use the provided {@link TestMerger} to apply
   * any transformations needed to the code.
   *
   * @param parser a {@link JavaParser} configured for use in this context
   * @param merger The merger that holds our transformation pipeline.
   */
  public final void parseInto(JavaParser parser, TestMerger merger) {
    // The transformed text, not the raw content, is what gets parsed and what a parse failure
    // reports, so error positions match the text that was actually parsed.
    final String body = merger.transformString(source.content);
    ParseResult<T> parsed = parseSnippet(parser, body, merger);

    // A null return value is an indication of a legitimate early return (i.e., not an error).
    if (parsed == null) {
      return;
    }

    // A failed parse throws instead of returning, so only successful results reach setNode below.
    if (!parsed.isSuccessful()) {
      ChangeSetCombiner.throwParseFailure(parsed, body);
    }
    parsed
        .getResult()
        .ifPresent(
            node -> {
              // setNode marks the action before the merger adjusts its location. transformLocation
              // runs only when a node was produced.
              setNode(node);
              merger.transformLocation(this);
            });
  }

  final CodeGenerationLocation getLocation() {
    return source.location;
  }

  /**
   * Parse the body text into an AST node. Use the extra context provided by the {@link
   * TestMerger} if desired.
   *
   * @param parser A {@link JavaParser} configured for use in this context
   * @param body The method body of the test method to parse.
   * @param merger The {@link TestMerger} configured for the test.
   * @return the parse result
   */
  @Nullable
  abstract ParseResult<T> parseSnippet(
      JavaParser parser, String body, @Nullable TestMerger merger);

  /**
   * Populate a {@link MethodChange} entry for serialization.
   *
   * @param merger The {@link TestMerger} used in parsing this snippet, if available.
   * @return The {@link MethodChange} for serialization.
   */
  MethodChange buildResult(@Nullable TestMerger merger) {
    return new MethodChange(source.location);
  }

  /**
   * Applies the action unless no snippet was parsed or a pass disabled it, and reports the change.
   *
   * @param merger The {@link TestMerger} used in parsing this snippet.
   * @return The {@link MethodChange} for serialization.
   */
  final MethodChange apply(TestMerger merger) {
    if (enabled && node != null) {
      applyTo(merger);
    }
    return buildResult(merger);
  }

  /**
   * Apply the action this instance represents to the provided test class.
   *
   * @param merger The {@link TestMerger} used in parsing this snippet, if available.
   */
  abstract void applyTo(@Nullable TestMerger merger);

  /**
   * Tags the node with this action's relative position, then inserts it after the tagged member
   * with the greatest position not beyond that marker. Untagged members are never anchors. With no
   * such member, the node goes first.
   */
  final <N extends Node> void insertSorted(NodeList<N> nodes, N node) {
    SourcePosition marker = source.location.getRelativePosition();

    // The tag lets later insertions sort against this node as well.
    node.setData(SourcePosition.DATA_KEY, marker);

    Optional<N> peer =
        nodes.stream()
            .filter(n -> n.containsData(SourcePosition.DATA_KEY))
            .filter(n -> n.getData(SourcePosition.DATA_KEY).compareWith(marker) <= 0)
            .max(Comparator.comparing(n -> n.getData(SourcePosition.DATA_KEY)));
    if (peer.isPresent()) {
      nodes.addAfter(node, peer.get());
    } else {
      nodes.addFirst(node);
    }
  }

  /**
   * Populate the comment from the body of the current method node, then clear the node.
   *
   * @return This change set.
   */
  public final ChangeSetAction<T> captureComment() {
    // Only a method node yields a comment; a null body text becomes "".
    if (node instanceof MethodDeclaration) {
      final T current = this.node;
      assert current instanceof MethodDeclaration : "Node must be a method declaration";
      comment = Optional.ofNullable(ChangeSet.getBodyText((MethodDeclaration) current)).orElse("");
    }

    // The node is cleared for every node type, so getNode returns null afterwards.
    this.node = null;
    return this;
  }

  @Nullable
  public final T getNode() {
    return node;
  }

  /**
   * Storing a node always marks the action. A pass that wants to drop it calls setMarked(false)
   * afterwards.
   */
  public final void setNode(T node) {
    this.node = node;
    this.marked = true;
  }

  public final boolean isMarked() {
    return marked;
  }

  public final void setMarked(boolean marked) {
    this.marked = marked;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
