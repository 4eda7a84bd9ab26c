package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;

/** Whether an executable member is a constructor or a method. */
public enum MemberKind {
  CONSTRUCTOR,
  METHOD;

  public static MemberKind of(final Executable executable) {
    return executable instanceof Constructor ? CONSTRUCTOR : METHOD;
  }
}
