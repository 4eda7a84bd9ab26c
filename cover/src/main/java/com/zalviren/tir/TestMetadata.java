package com.zalviren.tir;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

/**
 * What is known about a generated test besides its steps: its name, labels and message, whether
 * it is a skeleton, and the types it was written with.
 */
public class TestMetadata {

  @Nullable private final ClassLoaderTypes types;
  @Nullable private BaseMessage message;
  private boolean skeleton;
  private boolean simple;
  private int score;
  private final List<String> names = new ArrayList<>();
  private final List<String> labels = new ArrayList<>();

  public TestMetadata() {
    this((ClassLoaderTypes) null);
  }

  protected TestMetadata(@Nullable final ClassLoaderTypes types) {
    this.types = types;
  }

  private TestMetadata(final TestMetadata other) {
    this.types = other.types;
    this.message = other.message;
    this.skeleton = other.skeleton;
    this.simple = other.simple;
    this.score = other.score;
    this.names.addAll(other.names);
    this.labels.addAll(other.labels);
  }

  /** Metadata of tests written with the types. */
  public static TestMetadata create(final ClassLoaderTypes types) {
    return new TestMetadata(types);
  }

  /**
   * The types tests with this metadata are written with.
   *
   * @throws TirException for metadata made without types
   */
  public ClassLoaderTypes getTypes() {
    if (types == null) {
      throw new TirException("Test metadata made without types");
    }
    return types;
  }

  /** The message the test was written with, such as why it is incomplete. */
  public Optional<BaseMessage> getMessage() {
    return Optional.ofNullable(message);
  }

  public void setMessage(final Optional<? extends BaseMessage> message) {
    this.message = message.orElse(null);
  }

  /** Whether the test is only a skeleton, to be completed by hand. */
  public boolean isSkeleton() {
    return skeleton;
  }

  public void setSkeleton(final boolean skeleton) {
    this.skeleton = skeleton;
  }

  /** Whether the test is written simply, without the sections of a full test. */
  public boolean isSimple() {
    return simple;
  }

  public void setSimple(final boolean simple) {
    this.simple = simple;
  }

  public int getScore() {
    return score;
  }

  public void setScore(final int score) {
    this.score = score;
  }

  /** The name of the test: its name parts joined; empty for none. */
  public String getName() {
    return String.join("", names);
  }

  /** Adds a part to the name of the test. */
  public void addName(final String name) {
    names.add(name);
  }

  /** Replaces the name of the test. */
  public void setName(final String name) {
    names.clear();
    names.add(name);
  }

  /** What the test is about, such as "getters and setters". */
  public List<String> getLabels() {
    return Collections.unmodifiableList(labels);
  }

  public void addLabel(final String label) {
    labels.add(label);
  }

  TestMetadata copy() {
    return new TestMetadata(this);
  }

  @Override
  public String toString() {
    return (skeleton ? "skeleton" : "test") + (names.isEmpty() ? "" : " " + getName())
        + getMessage().map(m -> " with " + m).orElse("");
  }
}
