package com.zalviren.tir.model.target.ref;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Optional;
import javax.annotation.Nullable;

/** The test class being written: its name and the class it extends, if any. */
public final class TestClassRef {

  private final ClassName type;
  @Nullable private final ClassName superclass;

  public TestClassRef(final ClassName type, @Nullable final ClassName superclass) {
    this.type = type;
    this.superclass = superclass;
  }

  public ClassName getType() {
    return type;
  }

  public Optional<ClassName> superclassName() {
    return Optional.ofNullable(superclass);
  }

  /** The name of the class, as prompts name it. */
  @Override
  public String toString() {
    return type.toString();
  }
}
