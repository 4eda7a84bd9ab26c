package com.zalviren.cover.provider;

import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/**
 * View of a provider context on the value it is prepared for: the field it goes to and whether the
 * value is generated at all.
 */
public interface ResultContext {

  @Nullable
  String getFieldName();

  boolean isGeneratedValueIgnored();

  @Nullable
  TypeInfo getMutTypeInfo();
}
