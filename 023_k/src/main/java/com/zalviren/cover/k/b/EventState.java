package com.zalviren.cover.k.b;

/**
 * Jackson writes constants by name, so renaming one changes the serialized form.
 */
public enum EventState {
  UNKNOWN,
  STARTED,
  SUCCESS,
  SKIPPED,
  ERROR
}
