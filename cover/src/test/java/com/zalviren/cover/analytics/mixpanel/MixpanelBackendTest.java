package com.zalviren.cover.analytics.mixpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.analytics.entity.TelemetryEvent;
import com.zalviren.cover.analytics.reporting.TelemetryDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** Telemetry through the Mixpanel library, to a server on this machine. */
class MixpanelBackendTest {

  @Test
  void completedRunUpdatesTheProfileAndTracksTheEvent() throws IOException {
    Map<String, JSONArray> received = new ConcurrentHashMap<>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String data = URLDecoder.decode(body.substring(body.indexOf("data=") + 5).split("&")[0], "UTF-8");
      received.put(exchange.getRequestURI().getPath(),
          new JSONArray(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)));
      exchange.sendResponseHeaders(200, 1);
      exchange.getResponseBody().write('1');
      exchange.close();
    });
    server.start();
    try {
      String host = "http://127.0.0.1:" + server.getAddress().getPort();
      new TelemetryDispatcher(new MixpanelBackendFactory().create(host, "user-1", "token"),
          Collections.singletonMap("cover-cpu", "2 CPU(s)"))
          .send(new TelemetryEvent(1, "com.zalviren.cover.write-tests-complete",
              Collections.singletonMap("TestsGeneratedCount", 3L), Instant.now()));
    } finally {
      server.stop(0);
    }
    assertEquals(3, received.get("/engage").getJSONObject(0).getJSONObject("$add").getInt("Total tests generated"));
    assertEquals("write-tests-complete", received.get("/track").getJSONObject(0).getString("event"));
    assertTrue(received.get("/track").getJSONObject(0).getJSONObject("properties").has("cover-cpu"));
  }

  @Test
  void eachEventIsTrackedOnce() throws IOException {
    List<Integer> sizes = new CopyOnWriteArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String data = URLDecoder.decode(body.substring(body.indexOf("data=") + 5).split("&")[0], "UTF-8");
      sizes.add(new JSONArray(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)).length());
      exchange.sendResponseHeaders(200, 1);
      exchange.getResponseBody().write('1');
      exchange.close();
    });
    server.start();
    try {
      TelemetryDispatcher dispatcher = new TelemetryDispatcher(new MixpanelBackendFactory()
          .create("http://127.0.0.1:" + server.getAddress().getPort(), "user-1", "token"), Collections.emptyMap());
      for (int i = 1; i <= 2; i++) {
        dispatcher.send(new TelemetryEvent(i, "com.zalviren.cover.start", Collections.emptyMap(), Instant.now()));
      }
    } finally {
      server.stop(0);
    }
    assertEquals(List.of(1, 1), sizes);
  }
}

