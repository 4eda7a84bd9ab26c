/*
 * Configures Jackson for build messages and prints each message as one JSON line, prefixed with a
 * marker, on standard output. createObjectMapper enables polymorphic typing through
 * MessageTypeResolverBuilder, allows empty beans, and adds support for JDK 8 types such as
 * Optional. writeMessage creates a fresh mapper on each call.
 */
package com.zalviren.cover.buildsystem.serialization;

import com.zalviren.cover.buildsystem.model.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

public class Utils {
    public static ObjectMapper createObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();

        // The validator accepts only subtypes of Message as polymorphic types.
        PolymorphicTypeValidator ptv = BasicPolymorphicTypeValidator
                .builder().allowIfSubType(Message.class).build();
        objectMapper.setDefaultTyping(new MessageTypeResolverBuilder(ptv));
        // Objects with no serializable properties are written as {} instead of raising an error.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.registerModule(new Jdk8Module());

        return objectMapper;
    }

    public static void writeMessage(Message message, @Nullable BiConsumer<String, Exception> onException) {
        ObjectMapper mapper = createObjectMapper();
        try {
            // The marker is followed directly by the JSON, with no separator, on a single line.
            System.out.println("[DIFFBLUE]" + mapper.writeValueAsString(message));
        } catch (JsonProcessingException jsonProcessingException) {
            // With a null handler, a serialization failure prints nothing and is not reported.
            if (onException != null) {
                onException.accept(String.format("Message not processed %s", message), jsonProcessingException);
            }
        }
    }

}
