package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;

/** A link of the upload server's response, one entry of its {@code _links} map. */
public class Link {
  public final URL href;

  @JsonCreator
  public Link(@JsonProperty("href") URL href) {
    this.href = href;
  }
}
