package com.zalviren.testability.filter.parser;

import com.zalviren.testability.filter.spec.ParsedSpec;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Parser for method specification "rule-spec". Should produce a {@link ParsedSpec} from a human-writable form.
 */
public final class SpecParser extends GrammarParser {
  /**
   * Private so that parse is the only entry point. Each call gets a fresh parser, because parsing
   * consumes its state.
   */
  private SpecParser(
      String spec) {
    // The spec is encoded as UTF-8 bytes before reaching the token stream.
    super(new ByteArrayInputStream(spec.getBytes(StandardCharsets.UTF_8)));
  }

  public static ParsedSpec parse(String spec) {
    return new SpecParser(spec).parseSpec();
  }

}
