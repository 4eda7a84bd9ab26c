/*
 * Configures Jackson default typing so that only Message and its subtypes carry a type id, which
 * the validator must also accept when reading; all other types are written and read without one.
 */
package com.zalviren.cover.k.c;

import com.zalviren.cover.k.b.Message;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

/**
 * Type ids are full class names in a property named __type, for example
 * "__type":"com.zalviren.cover.k.b.DefaultEventMessage".
 */
final class PolymorphicTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {

  public PolymorphicTypeResolverBuilder(PolymorphicTypeValidator validator) {
    super(ObjectMapper.DefaultTyping.EVERYTHING, validator);
    // A null id resolver lets Jackson create its standard class-name resolver.
    init(JsonTypeInfo.Id.CLASS, null);
    inclusion(JsonTypeInfo.As.PROPERTY);
    typeProperty("__type");
  }

  @Override
  public final boolean useForType(JavaType type) {
    return type.isTypeOrSubTypeOf(Message.class);
  }
}
