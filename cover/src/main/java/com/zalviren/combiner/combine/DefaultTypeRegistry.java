package com.zalviren.combiner.combine;

import com.zalviren.shaded.com.github.javaparser.ast.NodeList;
import com.zalviren.shaded.com.github.javaparser.ast.body.BodyDeclaration;

import java.util.Set;

/**
 * Names clashing members by appending the first free number ({@code testFoo} becomes
 * {@code testFoo2}) and adds new members after the existing ones.
 */
final class DefaultTypeRegistry implements NamingStrategy {

  @Override
  public String uniqueName(String name, Set<String> usedNames) {
    int suffix = 2;
    while (usedNames.contains(name + suffix)) {
      suffix++;
    }
    return name + suffix;
  }

  @Override
  public void insert(BodyDeclaration<?> member, NodeList<BodyDeclaration<?>> members) {
    members.add(member);
  }
}
