/*
 * Converts messages to and from JSON strings with Jackson. Each call builds a fresh ObjectMapper
 * from JacksonUtils, so no mapper state is shared between calls. Deserialized results are returned
 * typed as BaseMessage, and parsing or mapping failures surface as IOException.
 */
package com.zalviren.cover.message.internal;

import com.zalviren.cover.commons.json.JacksonUtils;
import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class MessageSerializer {
    public static String serialize(BaseMessage baseMessage) throws IOException {
        ObjectMapper objectMapper = JacksonUtils.createObjectMapper();
        return objectMapper.writeValueAsString(baseMessage);
    }

    public static BaseMessage deserialize(String jsonString) throws IOException {
        ObjectMapper objectMapper = JacksonUtils.createObjectMapper();
        return objectMapper.readValue(jsonString, BaseMessage.class);
    }
}
