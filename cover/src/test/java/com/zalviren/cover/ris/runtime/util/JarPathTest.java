package com.zalviren.cover.ris.runtime.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import org.junit.jupiter.api.Test;

/** The archive and entry parts of a jar URL. */
class JarPathTest {

  @Test
  void aPlusSignInTheArchivePathIsKept() throws Exception {
    JarPath path = JarPath.parse(new URL("jar:file:/home/me/c++/lib%20x.jar!/p/C.class"));
    assertEquals("/home/me/c++/lib x.jar", path.getPart(0));
    assertEquals("p/C.class", path.getPart(1));
  }
}
