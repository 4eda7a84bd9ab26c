/*
 * Turns incoming JSON into a Message by reading the whole object as a tree, then reading that tree
 * again as DefaultEventMessage with a mapper from Utils.createObjectMapper, so that mapper's
 * "__type" handling and tolerance of unknown properties apply.
 */
package com.zalviren.cover.buildsystem.serialization;

import com.zalviren.cover.buildsystem.model.DefaultEventMessage;
import com.zalviren.cover.buildsystem.model.Message;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class MessageDeserializer extends JsonDeserializer<Message> {
    @Override
    public Message deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        ObjectMapper objectMapper = Utils.createObjectMapper();
        ObjectNode mainNode = objectMapper.readTree(jp);
        // The tree is written back to a string so the second read starts at the object's root.
        return objectMapper.readValue(mainNode.toString(), DefaultEventMessage.class);
    }
}
