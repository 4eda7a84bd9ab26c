package com.zalviren.cover.buildsystem.serialization;

import com.zalviren.cover.buildsystem.model.Message;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

public class Utils {

  /**
   * Writer and reader share this setup, keeping "__type" handling in step.
   */
  public static ObjectMapper createObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();

    // Limit polymorphic deserialization to subtypes of Message
    final PolymorphicTypeValidator ptv =
        BasicPolymorphicTypeValidator.builder().allowIfSubType(Message.class).build();

    objectMapper.setDefaultTyping(new MessageTypeResolverBuilder(ptv));
    // Messages without serializable properties are written instead of failing.
    objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    // A failure's cause is written with its own class's properties (Maven's source, Ant's
    // location) and read back as a plain Throwable, which knows none of them.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return objectMapper;
  }

  /**
   * Prints one "[DIFFBLUE]"-prefixed JSON line to stdout; serialization failures go to
   * onException, or are dropped when it is null.
   */
  public static void writeMessage(Message message, @Nullable BiConsumer<String, Exception> onException) {
    writeMessage(message, onException, Utils.createObjectMapper());
  }

  /**
   * As above, with the mix-in's Jackson annotations applied to the target class, for example to
   * skip a property that loops.
   */
  public static void writeMessage(Message message, @Nullable BiConsumer<String, Exception> onException,
      Class<?> target, Class<?> mixinSource) {
    writeMessage(message, onException, Utils.createObjectMapper().addMixIn(target, mixinSource));
  }

  private static void writeMessage(Message message, @Nullable BiConsumer<String, Exception> onException,
      ObjectMapper objectMapper) {
    try {
      System.out.println("[DIFFBLUE]"+objectMapper.writeValueAsString(message));
    } catch (JsonProcessingException e) {
      if(onException != null) {
        onException.accept(String.format("Message not processed %s", message), e);
      }
    }
  }
}
