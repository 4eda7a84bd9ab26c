/*
 * Creates a configured ObjectMapper whose polymorphic reads accept only Message subtypes, and
 * whose writes emit empty objects instead of failing on types without properties.
 */
package com.zalviren.cover.k.c;

import com.zalviren.cover.k.b.Message;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

public final class JsonMappers {
  public JsonMappers() {}

  /**
   * Each call returns a new mapper.
   */
  public static ObjectMapper create() {
    ObjectMapper mapper = new ObjectMapper();

    final BasicPolymorphicTypeValidator validator =
        BasicPolymorphicTypeValidator.builder().allowIfSubType(Message.class).build();
    mapper.setDefaultTyping(new PolymorphicTypeResolverBuilder(validator));
    mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    return mapper;
  }
}
