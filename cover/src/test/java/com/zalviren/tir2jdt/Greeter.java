package com.zalviren.tir2jdt;

import java.util.function.Supplier;

/** The class under test of the generated tests: a constructor, a method and a collaborator. */
public class Greeter {
  private final Supplier<String> name;

  public Greeter(Supplier<String> name) {
    this.name = name;
  }

  public String greet(String greeting) {
    return greeting + " " + name.get();
  }
}
