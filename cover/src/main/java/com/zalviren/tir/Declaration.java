package com.zalviren.tir;

/** The declaration of a method of the test class, by its name. */
public final class Declaration {

  private final String name;

  public Declaration(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The name as the declaration's name information: this declaration. */
  public Declaration getNameInfo() {
    return this;
  }

  /** The signature as far as the test class is concerned: its name, as this declaration. */
  public Declaration getSignature() {
    return this;
  }

  @Override
  public String toString() {
    return name;
  }
}
