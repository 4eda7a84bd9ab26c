/*
 * Five states; declaration order fixes each ordinal, so UNKNOWN is 0 and ERROR is 4.
 */
package com.zalviren.cover.buildsystem.model;

public enum State {
  UNKNOWN,
  STARTED,
  SUCCESS,
  SKIPPED,
  ERROR
}
