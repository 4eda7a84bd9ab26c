package com.zalviren.cover.commons.reflect.types;

import com.zalviren.cover.commons.reflect.typename.TypeName;

import java.util.Collections;
import java.util.List;

/**
 * Types that generated tests name through an import even where their simple name would do. The
 * program defines none.
 */
public final class CustomType {

  public static final List<TypeName> CUSTOM_TYPES = Collections.emptyList();

  private CustomType() {}
}
