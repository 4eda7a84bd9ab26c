package com.zalviren.tir.utils;

import com.zalviren.cover.commons.reflect.MemberSignature;

/** Descriptions of members for users. */
public final class Descriptions {

  private Descriptions() {
  }

  /** The member as its class and name, such as {@code Foo.bar}. */
  public static String describe(final MemberSignature signature) {
    return signature.owner.substring(signature.owner.lastIndexOf('.') + 1) + "." + signature.name;
  }
}
