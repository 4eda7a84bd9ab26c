package com.zalviren.cover.buildsystem.model;

import com.zalviren.cover.buildsystem.serialization.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: the messages that a host printed, read back through the serialiser's mapper. */
public final class PrintedMessages {

  private static final Pattern MESSAGE = Pattern.compile("\\[[A-Z]+\\](\\{.*)");

  private PrintedMessages() {
  }

  public static List<Message> readBack(String output) throws IOException {
    ObjectMapper mapper = Utils.createObjectMapper();
    List<Message> messages = new ArrayList<>();
    for (String line : output.split("\n")) {
      Matcher matcher = MESSAGE.matcher(line);
      if (matcher.find()) {
        messages.add(mapper.readValue(matcher.group(1), Message.class));
      }
    }
    return messages;
  }

  public static <T> List<T> ofType(List<Message> messages, Class<T> type) {
    List<T> result = new ArrayList<>();
    messages.stream().filter(type::isInstance).map(type::cast).forEach(result::add);
    return result;
  }
}
