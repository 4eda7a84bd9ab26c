package com.zalviren.cover.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exception.NonSerializableException;
import com.zalviren.cover.message.environment.ServiceStartupComponentUnavailableMessage;
import com.zalviren.cover.message.limitation.ClassNotAccessibleMessage;
import com.zalviren.cover.message.upload.Link;
import com.zalviren.cover.message.upload.UploadInfoResponseMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Messages as the program prints them and as the services send them. */
class BaseMessageTest {

  @Test
  void fallbackTextPrintsWhileTheMessageTextsAreAbsent() {
    BaseMessage message = new ClassNotAccessibleMessage(ClassName.ofString("a.b.Foo"), "c.d");

    MessageFormatter formatter = ClientType.COMMAND_LINE.getMessageFormatter();
    assertEquals("", formatter.getCode(message));
    assertEquals("Class a.b.Foo is not accessible from c.d", formatter.getSummary(message));

    assertEquals("Class a.b.Foo is not accessible from c.d", new BaseException(message).getMessage());
    assertEquals("ClassNotAccessibleMessage: Class a.b.Foo is not accessible from c.d", message.toString());
  }

  @Test
  void everySerializableSampleGoesToJsonAndBack() throws IOException {
    int count = 0;
    for (BaseMessageSamples samples : BaseMessageSamples.all()) {
      for (BaseMessage message : samples.getSamples().values()) {
        String json = message.jsonOf();
        if (holdsNonSerializable(json)) {
          continue;
        }
        BaseMessage back = BaseMessage.fromJson(json);
        assertEquals(message.getClass(), back.getClass(), json);
        assertEquals(withoutModules(json), withoutModules(back.jsonOf()));
        count++;
      }
    }
    assertTrue(count > 300, "samples found: " + count);
  }

  @Test
  void startupFailureNamesTheComponentAndNoMissingPath() {
    BaseMessage message = new ServiceStartupComponentUnavailableMessage(
        "test", ServiceStartupComponentUnavailableMessage.Component.LAUNCHER, null);
    assertEquals("Failed to start up test: component launcher not found", message.getFallbackMessage());
  }

  @Test
  void dashboardLinkWithoutQueryIsRebasedOntoTheSelfHost() throws IOException {
    Map<String, Link> links = new LinkedHashMap<>();
    links.put("self", new Link(new URL("http://user.example.com/FooBar/42")));
    links.put("dashboard", new Link(new URL("http://server.example.com/BarFoo/42")));
    UploadInfoResponseMessage message =
        new UploadInfoResponseMessage(42, "n", "p", 1, 2, 3, links, new ArrayList<>());
    assertEquals("http://user.example.com/BarFoo/42", message.getDashboardLink());
  }

  @Test
  void uploadResponseWithoutWarningsHasNoUploadWarnings() throws IOException {
    UploadInfoResponseMessage message = new ObjectMapper().readValue(
        "{\"id\":42,\"_links\":{}}", UploadInfoResponseMessage.class);
    assertFalse(message.hasUploadWarnings());
  }

  /** Messages marked NonSerializableException (alone or inside another) are never sent. */
  private static boolean holdsNonSerializable(String json) {
    Matcher type = Pattern.compile("\"__type\":\"([\\w.$]+)\"").matcher(json);
    while (type.find()) {
      try {
        if (NonSerializableException.class.isAssignableFrom(Class.forName(type.group(1)))) {
          return true;
        }
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
    return false;
  }

  /** Stack frames come back without the module and class loader names the JVM gave them. */
  private static String withoutModules(String json) {
    return json.replaceAll("\"(classLoaderName|moduleName|moduleVersion)\":(null|\"[^\"]*\"),?", "");
  }
}
