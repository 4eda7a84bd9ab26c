/*
 * Reads an event JSON object into a DefaultEventMessage by parsing it to a tree, then binding the
 * tree's text with a mapper from JsonMappers.
 */
package com.zalviren.cover.k.c;

import com.zalviren.cover.k.b.DefaultEventMessage;
import com.zalviren.cover.k.b.Message;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public final class EventMessageDeserializer extends JsonDeserializer<Message> {

  @Override
  public final Message deserialize(JsonParser parser, DeserializationContext context)
      throws IOException {
    ObjectMapper mapper = JsonMappers.create();
    // The input must be a JSON object; any other node kind fails the cast to ObjectNode.
    ObjectNode node = mapper.readTree(parser);

    return mapper.readValue(node.toString(), DefaultEventMessage.class);
  }
}
