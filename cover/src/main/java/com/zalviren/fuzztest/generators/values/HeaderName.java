package com.zalviren.fuzztest.generators.values;

import java.util.Objects;

/** Tags a request for values with the name of the HTTP header the value is sent in. */
public final class HeaderName {
  private final String name;

  public HeaderName(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof HeaderName && name.equalsIgnoreCase(((HeaderName) other).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name == null ? null : name.toLowerCase());
  }

  @Override
  public String toString() {
    return "header " + name;
  }
}
