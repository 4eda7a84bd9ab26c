/*
 * Builds the Jackson ObjectMapper for messages. One module adds the property filtering and
 * ordering for messages and converts Semver to and from strings. JavaTimeModule handles java.time
 * values. Default typing writes a "__type" class-name property only for BaseMessage types.
 */
package com.zalviren.cover.commons.json;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeResolverBuilder;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vdurmont.semver4j.Semver;

public class JacksonUtils {
    public static ObjectMapper createObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();

        SimpleModule simpleModule = new SimpleModule();
        simpleModule.setSerializerModifier(new MessageAsBeanSerializerModifier());
        simpleModule.addSerializer(Semver.class, new SemverJsonSerializer());
        simpleModule.addDeserializer(Semver.class, new SemverJsonDeserializer());
        objectMapper.registerModule(simpleModule);

        objectMapper.registerModule(new JavaTimeModule());

        // Only BaseMessage subclasses pass this validator, so a "__type" naming any other class is
        // rejected when reading.
        PolymorphicTypeValidator ptv =
                BasicPolymorphicTypeValidator.builder().allowIfSubType(BaseMessage.class).build();

        TypeResolverBuilder<?> typeResolver = new MessageTypeResolverBuilder(ptv);
        objectMapper.setDefaultTyping(typeResolver);
        // Objects with no serializable properties are written as {} instead of raising an error.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        return objectMapper;
    }
}
