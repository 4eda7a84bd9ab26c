package com.zalviren.cover.commons.frameworks;

public final class HibernateProxyNames {

  /**
   * Tests the name only, with no class loading; a null className throws NullPointerException.
   */
  public static boolean isHibernateProxyName(final String className) {
    // Class names that Hibernate generates for its proxies.
    return className.startsWith("$$_hibernate_") || className.contains("$HibernateProxy$");
  }
}
