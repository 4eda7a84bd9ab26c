/*
 * Names JPA annotations from both the javax and jakarta persistence packages, and Spring Data
 * MongoDB's Document annotation, as ClassName constants built from a package and a simple name.
 */
package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.ClassName;

public class Persistence {
  public static final ClassName ENTITY = new ClassName("javax.persistence", "Entity");
  public static final ClassName DOCUMENT = new ClassName("org.springframework.data.mongodb.core.mapping", "Document");
  public static final ClassName EMBEDDABLE = new ClassName("javax.persistence", "Embeddable");
  public static final ClassName MAPPED_SUPER_CLASS = new ClassName("javax.persistence", "MappedSuperclass");
  public static final ClassName GENERATED_VALUE = new ClassName("javax.persistence", "GeneratedValue");
  /**
   * Each jakarta constant repeats a javax one above with only the package changed; DOCUMENT has no
   * jakarta counterpart.
   */
  public static final ClassName JAKARTA_ENTITY =      new ClassName("jakarta.persistence", "Entity");
  public static final ClassName JAKARTA_EMBEDDABLE =      new ClassName("jakarta.persistence", "Embeddable");
  public static final ClassName JAKARTA_MAPPED_SUPER_CLASS =      new ClassName("jakarta.persistence", "MappedSuperclass");
  public static final ClassName JAKARTA_GENERATED_VALUE =      new ClassName("jakarta.persistence", "GeneratedValue");
}
