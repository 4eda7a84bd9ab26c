package com.zalviren.cover.ris.runtime;

import com.zalviren.shaded.org.objectweb.asm.Type;

public final class Metadata {
  static {
    // Fails, when assertions are on, if the class is moved or renamed without updating this
    // internal-name string.
    assert "com/zalviren/cover/ris/runtime/Metadata".equals(Type.getInternalName(Metadata.class))
        : String.format(
            "Expected METADATA_INTERNAL_NAME to be of type Metadata but got %s",
            "com/zalviren/cover/ris/runtime/Metadata");
  }

  /** Does nothing; calling it makes sure this class is loaded and initialized. */
  public static void ensureLoaded() {}

  public static enum ResourceKind {
    CLASS_PATH_RESOURCE
  }
}
