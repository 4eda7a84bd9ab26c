package com.zalviren.combiner.combine;

import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.BodyDeclaration;

import java.util.Set;

/** Chooses names and places for the members that are merged into a test class. */
public interface NamingStrategy {

  /** A name based on {@code name} that is not among {@code usedNames}. */
  String uniqueName(String name, Set<String> usedNames);

  /** Inserts a new member among the members of the test class. */
  void insert(BodyDeclaration<?> member, NodeList<BodyDeclaration<?>> members);
}
