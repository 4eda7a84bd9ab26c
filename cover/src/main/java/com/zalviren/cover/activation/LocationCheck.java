package com.zalviren.cover.activation;

import java.net.URL;

/**
 * The location check of the running jar beyond the gate's own encoded locations. The locations
 * it accepts are not in the tree, so it accepts none.
 */
final class LocationCheck {

  private LocationCheck() {}

  static Boolean check(URL location, Environment environment) {
    return Boolean.FALSE;
  }
}
