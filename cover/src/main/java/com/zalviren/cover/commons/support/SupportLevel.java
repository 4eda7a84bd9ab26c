package com.zalviren.cover.commons.support;

/** How much of the user's code a check accepts. */
public enum SupportLevel {
  /** What the tool writes tests for unless told otherwise. */
  DEFAULT
}
