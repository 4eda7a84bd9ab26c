package com.zalviren.tir;

import javax.annotation.Nullable;

/**
 * What a test was made with that a copy of it leaves behind or takes on: the environment the
 * content came from.
 */
public final class TestArtifacts {

  @Nullable private final TestEnvironment content;

  public TestArtifacts() {
    this(null);
  }

  public TestArtifacts(@Nullable final TestEnvironment content) {
    this.content = content;
  }

  @Nullable
  public TestEnvironment getContent() {
    return content;
  }
}
