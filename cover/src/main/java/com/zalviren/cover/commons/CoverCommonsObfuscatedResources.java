package com.zalviren.cover.commons;

import java.io.InputStream;

import javax.annotation.WillNotClose;

/**
 * The resources that hold the message texts and the Velocity macros that format them. They are
 * stored encrypted and opened through {@link EncryptedResources}; when one is not on the class
 * path, opening it throws a BaseException with a ResourceExtractionMessage.
 */
public final class CoverCommonsObfuscatedResources {
  private CoverCommonsObfuscatedResources() {}

  /** The Velocity macros of the message formatter, also served by TemplateResourceLoader. */
  @WillNotClose
  public static InputStream readMacrosVtl() {
    return EncryptedResources.openPrimary();
  }

  /** The YAML of each message's code, summary, detail, documentation link and visibility. */
  @WillNotClose
  public static InputStream readMessagesYml() {
    return EncryptedResources.openSecondary();
  }
}
