package com.zalviren.stubs.remoteai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * STAND-IN for the remote AI model endpoint, which can't be had here: a local HTTP server on the
 * loopback address that answers the JSON requests the remote-AI clients send (Azure ML
 * {@code input_data}, chat {@code messages}, completion {@code prompt}, text generation
 * {@code inputs}) in the shape of each. The answer is made from the prompt: for "Write a JUnit ...
 * test called T for the method m ... in the C Java class" a test class T that builds C and calls m
 * with typical arguments taken from the class outline in the prompt; for "Write a Java class
 * Factory ... returns an instance of the Java class C" a factory that builds C. It is no model:
 * other prompts get a short note. The first {@code rateLimited} requests are answered with 429.
 *
 * <p>Start: {@code java -cp stubs/target/stubs-*.jar:JACKSON_JARS
 * com.zalviren.stubs.remoteai.RemoteAiEndpoint [port] [rateLimited]}; it prints its URL.
 */
public final class RemoteAiEndpoint implements AutoCloseable {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Pattern TEST_PROMPT = Pattern.compile(
      "Write a (JUnit Jupiter|JUnit 4) test called (\\S+) for (.*?) in the (\\S+) Java class\\.");
  private static final Pattern FACTORY_PROMPT =
      Pattern.compile("returns an instance of the Java class (\\S+?)\\. ");
  private static final Pattern METHOD = Pattern.compile("the method (\\w+)");
  private static final Pattern PACKAGE = Pattern.compile("(?m)^package ([\\w.]+);");

  private final HttpServer server;
  private final AtomicInteger rateLimited;

  private RemoteAiEndpoint(HttpServer server, int rateLimited) {
    this.server = server;
    this.rateLimited = new AtomicInteger(rateLimited);
  }

  /** Starts the endpoint on the loopback address; port 0 takes a free port. */
  public static RemoteAiEndpoint start(int port, int rateLimited) throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    RemoteAiEndpoint endpoint = new RemoteAiEndpoint(server, rateLimited);
    server.createContext("/", endpoint::handle);
    server.start();
    return endpoint;
  }

  /** The URL to set as the client's remote AI URL. */
  public URI getUri() {
    return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/score");
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      if (rateLimited.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
        reply(exchange, 429, "{\"error\":\"Too many requests\"}");
        return;
      }
      JsonNode request = MAPPER.readTree(exchange.getRequestBody());
      ObjectNode response = MAPPER.createObjectNode();
      if (request.has("input_data")) {
        response.put("output", answer(contents(request.path("input_data").path("input_string"))));
      } else if (request.has("messages")) {
        ObjectNode message = response.putArray("choices").addObject().putObject("message");
        message.put("role", "assistant").put("content", answer(contents(request.path("messages"))));
      } else if (request.has("prompt")) {
        response.putArray("choices").addObject().put("text", answer(request.get("prompt").asText()));
      } else if (request.has("inputs")) {
        response.put("generated_text", answer(request.get("inputs").asText()));
      } else {
        reply(exchange, 400, "{\"error\":\"No prompt in the request\"}");
        return;
      }
      reply(exchange, 200, MAPPER.writeValueAsString(response));
    } catch (IOException | RuntimeException e) {
      reply(exchange, 400, MAPPER.createObjectNode().put("error", String.valueOf(e)).toString());
    }
  }

  private static String contents(JsonNode messages) {
    List<String> texts = new ArrayList<>();
    messages.forEach(message -> texts.add(message.path("content").asText()));
    return String.join("\n", texts);
  }

  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The model's answer to a prompt, as prose around a fenced Java source. */
  static String answer(String prompt) {
    Matcher test = TEST_PROMPT.matcher(prompt);
    Matcher factory = FACTORY_PROMPT.matcher(prompt);
    Matcher pkg = PACKAGE.matcher(prompt);
    StringBuilder source = new StringBuilder();
    if (pkg.find()) {
      source.append("package ").append(pkg.group(1)).append(";\n\n");
    }
    if (test.find()) {
      String className = test.group(4);
      boolean jupiter = test.group(1).equals("JUnit Jupiter");
      source.append(jupiter ? "import org.junit.jupiter.api.Test;\n\n" : "import org.junit.Test;\n\n")
          .append("public class ").append(test.group(2)).append(" {\n");
      Matcher method = METHOD.matcher(test.group(3));
      while (method.find()) {
        String name = method.group(1);
        // A declaration line: modifiers and return type, then the name and the parameters.
        Matcher signature = Pattern.compile(
            "(?m)^[ \\t]*((?:[\\w<>\\[\\]?,.]+[ \\t]+)+)" + name + "[ \\t]*\\(([^)]*)\\)")
            .matcher(prompt);
        boolean found = signature.find();
        while (found && signature.group(1).matches("\\s*(return|new|throw)\\s.*")) {
          found = signature.find();
        }
        String target = found && signature.group(1).matches("(?s).*\\bstatic\\b.*")
            ? className
            : "new " + className + "(" + arguments(constructorParameters(prompt, className)) + ")";
        source.append("  @Test\n  public void test").append(Character.toUpperCase(name.charAt(0)))
            .append(name.substring(1)).append("() {\n    ").append(target).append(".").append(name)
            .append("(").append(arguments(found ? signature.group(2) : "")).append(");\n  }\n");
      }
      source.append("}\n");
    } else if (factory.find()) {
      String className = factory.group(1);
      String simpleName = className.substring(className.lastIndexOf('.') + 1);
      source.append("public class Factory {\n  public static ").append(className)
          .append(" create() {\n    return new ").append(className).append("(")
          .append(arguments(constructorParameters(prompt, simpleName))).append(");\n  }\n}\n");
    } else {
      return "I can only write Java tests and factories for a class that the prompt names.";
    }
    return "Here is the Java code:\n```java\n" + source + "```\nIt uses typical values.";
  }

  private static String constructorParameters(String prompt, String simpleName) {
    Matcher constructor =
        Pattern.compile("(?m)^\\s*(?:public\\s+|protected\\s+)?" + simpleName + "\\s*\\(([^)]*)\\)")
            .matcher(prompt);
    return constructor.find() ? constructor.group(1) : "";
  }

  /** Typical values for a parameter list such as {@code int count, String name}. */
  private static String arguments(String parameters) {
    if (parameters.trim().isEmpty()) {
      return "";
    }
    List<String> types = new ArrayList<>();
    int depth = 0;
    StringBuilder current = new StringBuilder();
    for (char c : parameters.toCharArray()) {
      depth += c == '<' ? 1 : c == '>' ? -1 : 0;
      if (c == ',' && depth == 0) {
        types.add(current.toString());
        current.setLength(0);
      } else {
        current.append(c);
      }
    }
    types.add(current.toString());
    return types.stream()
        .map(p -> p.trim().replaceAll("^final\\s+", "").replaceAll("\\s+\\w+$", "").trim())
        .map(RemoteAiEndpoint::typicalValue)
        .collect(Collectors.joining(", "));
  }

  private static String typicalValue(String type) {
    switch (type) {
      case "boolean": return "true";
      case "char": return "'A'";
      case "byte": return "(byte) 1";
      case "short": return "(short) 1";
      case "int": return "1";
      case "long": return "1L";
      case "float": return "10.0f";
      case "double": return "10.0d";
      case "String": case "java.lang.String": return "\"42\"";
      default: return "(" + type + ") null";
    }
  }

  /** Runs the endpoint until the process is stopped. */
  public static void main(String[] args) throws IOException {
    RemoteAiEndpoint endpoint = start(
        args.length > 0 ? Integer.parseInt(args[0]) : 0,
        args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Remote AI endpoint stand-in at " + endpoint.getUri());
  }
}
