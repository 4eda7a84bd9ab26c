/*
 * Tells whether a class name looks Hibernate-generated, either by starting with a fixed prefix or
 * by containing a proxy marker.
 */
package com.zalviren.cover.commons.framework;

public class HibernateFramework {
  public static final String HIBERNATE_PREFIX = "$$_hibernate_";
  public static final String HIBERNATE_PROXY = "$HibernateProxy$";

  public static boolean isObviouslyGeneratedByHibernate(String name) {
    return name.startsWith(HIBERNATE_PREFIX) || name.contains(HIBERNATE_PROXY);
  }
}
