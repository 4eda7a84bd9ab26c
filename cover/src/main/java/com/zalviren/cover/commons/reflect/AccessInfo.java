/*
 * Holds an immutable pair of modifier bits and a boolean flag, both excluded from Jackson
 * serialization, with a shared no-modifier, false-flag default.
 */
package com.zalviren.cover.commons.reflect;

import com.fasterxml.jackson.annotation.JsonIgnore;

public final class AccessInfo
{
  @JsonIgnore public final Modifiers modifiers;
  @JsonIgnore public final boolean flag;
  /**
   * Default carries no modifier bits and a false flag.
   */
  @JsonIgnore public static final AccessInfo DEFAULT = new AccessInfo(Modifiers.NO_MODIFIERS, false);

  /**
   * Stores arguments unchecked, so null modifiers is accepted.
   */
  public AccessInfo(final Modifiers modifiers, final boolean flag)
  {
    this.modifiers = modifiers;
    this.flag = flag;
  }
}
