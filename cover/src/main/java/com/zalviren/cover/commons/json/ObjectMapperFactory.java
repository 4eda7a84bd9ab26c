package com.zalviren.cover.commons.json;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vdurmont.semver4j.Semver;

/**
 * The {@link ObjectMapperFactory} creates a special object mapper that creates
 * tagged JSON of {@link BaseMessage} types.
 */
public final class ObjectMapperFactory {
    /**
     * Creates an object mapper that can read and write (all the) JSON layer models.
     * @return A new object mapper.
     */
    public static ObjectMapper createObjectMapper() {
        final var objectMapper = new ObjectMapper();

        // Serializer and Deserializers for special classes
        final SimpleModule module = new SimpleModule();
        // The modifier filters Throwable getters and also reorders the properties of every bean
        // this mapper writes, not only exceptions.
        module.setSerializerModifier(new ThrowablePropertyModifier());
        module.addSerializer(Semver.class, new SemverSerializer());
        module.addDeserializer(Semver.class, new SemverDeserializer());
        objectMapper.registerModule(module);
        // Registered so java.time values can be read and written by this mapper.
        objectMapper.registerModule(new JavaTimeModule());

        // Validator
        final var msgTypeValidator = BasicPolymorphicTypeValidator.builder()
                .allowIfSubType(BaseMessage.class)
                .build();


        // Auto serializing/deserializing polymorphic messages
        objectMapper.setDefaultTyping(new MessageTypeResolverBuilder(msgTypeValidator));
        // Without this, writing an object with no visible properties throws instead of producing
        // an empty JSON object.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        return objectMapper;
    }

}
