/*
 * Allocates field names for injected dependencies and stores them by type and bean name, so field
 * creation and later references agree on one name.
 */
package com.zalviren.tir2jdt.injection;

import com.zalviren.cover.commons.text.UniqueNameAllocator;
import com.zalviren.cover.commons.reflect.Utils;
import com.zalviren.cover.utils.StringUtils;
import com.zalviren.tir.FieldAttribute;
import com.zalviren.tir.types.TypeNames;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * In charge of tracking names of dependencies added as fields to Test class
 */
public final class FieldNameRegistry {

  private final Map<FieldAttribute, String> namesByKey =
      new LinkedHashMap<>();

  public final String registerName(FieldAttribute fieldAttribute,
      UniqueNameAllocator nameSource) {
    // The base name is the simple class name with a lower-case first letter, e.g. OrderService
    // becomes orderService; the allocator keeps it unique.
    final String name = nameSource.getUniqueName(StringUtils.lowerCaseFirst(Utils.extractSimpleClassName(TypeNames
        .typeNameOf(fieldAttribute.type))));
    // Registering an equal key again replaces the stored name.
    namesByKey.put(new FieldAttribute(fieldAttribute.type,
        fieldAttribute.beanName), name);
    return name;
  }

  public final String lookupName(TypeModel type, @Nullable final String beanName) {
    // Builds the key as registerName does; null when nothing matches.
    return namesByKey.get(new FieldAttribute(type, beanName));
  }
}
