package com.zalviren.cover.commons.types;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.typename.ArrayTypeName;
import com.zalviren.cover.commons.reflect.typename.PrimitiveTypeName;
import com.zalviren.cover.commons.reflect.typename.TypeName;

import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Names of the types that code is written against without looking them up. */
public final class KnownTypes {

  public static final KnownTypes INSTANCE = new KnownTypes();

  /** Kinds of types the fuzzer seeds as a whole: a value of a subtype of one of these. */
  public static final Set<Class<?>> LIST_TYPES = setOf(List.class);
  public static final Set<Class<?>> SET_TYPES = setOf(Set.class);
  public static final Set<Class<?>> MAP_TYPES = setOf(Map.class);
  public static final Set<Class<?>> NUMBER_TYPES = setOf(Number.class);
  public static final Set<Class<?>> TEMPORAL_TYPES = setOf(Temporal.class, Date.class);

  private KnownTypes() {
  }

  private static Set<Class<?>> setOf(final Class<?>... types) {
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(types)));
  }

  public TypeName voidType() {
    return PrimitiveTypeName.VOID;
  }

  public TypeName intType() {
    return PrimitiveTypeName.INT;
  }

  public TypeName charType() {
    return PrimitiveTypeName.CHAR;
  }

  public TypeName stringType() {
    return ClassName.of(String.class);
  }

  public TypeName objectType() {
    return ClassName.of(Object.class);
  }

  /** {@code Class[]}, as annotations that list classes take it. */
  public TypeName arrayClassType() {
    return ArrayTypeName.ofDescriptor("[Ljava/lang/Class;");
  }

  public TypeName objectArrayType() {
    return ArrayTypeName.ofDescriptor("[Ljava/lang/Object;");
  }
}
