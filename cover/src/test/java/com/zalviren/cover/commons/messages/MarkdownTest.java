package com.zalviren.cover.commons.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MarkdownTest {

  @Test
  void turnsALinkInsideBoldTextIntoPlainText() {
    assertEquals("See docs (https://example.com).",
        Markdown.toText("See **[docs](https://example.com)**."));
  }

  @Test
  void turnsAnEmptyFencedCodeBlockIntoNoText() {
    assertEquals("Before\n\nAfter", Markdown.toText("Before\n\n```\n```\n\nAfter"));
  }
}
