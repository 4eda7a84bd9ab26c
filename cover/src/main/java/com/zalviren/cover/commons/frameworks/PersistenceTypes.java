/*
 * Defines ClassName constants for the JPA Entity and Embeddable annotations in both the
 * javax.persistence and jakarta.persistence namespaces, plus Spring Data MongoDB's Document
 * annotation. The javax and jakarta forms are separate constants, so a check meant to cover both
 * namespaces has to test each one.
 */
package com.zalviren.cover.commons.frameworks;

import com.zalviren.cover.commons.reflect.ClassName;

public final class PersistenceTypes {

  public static final ClassName entity = new ClassName("javax.persistence", "Entity");
  public static final ClassName document =
      new ClassName("org.springframework.data.mongodb.core.mapping", "Document");
  public static final ClassName embeddable = new ClassName("javax.persistence", "Embeddable");

  static {
    new ClassName("javax.persistence", "MappedSuperclass");
    new ClassName("javax.persistence", "GeneratedValue");
  }

  public static final ClassName jakartaEntity = new ClassName("jakarta.persistence", "Entity");
  public static final ClassName jakartaEmbeddable =
      new ClassName("jakarta.persistence", "Embeddable");

  static {
    new ClassName("jakarta.persistence", "MappedSuperclass");
    new ClassName("jakarta.persistence", "GeneratedValue");
  }
}
