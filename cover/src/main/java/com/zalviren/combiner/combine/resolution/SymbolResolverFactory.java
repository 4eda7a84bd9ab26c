package com.zalviren.combiner.combine.resolution;

import com.zalviren.combiner.combine.NamingStrategy;
import com.zalviren.combiner.combine.UnitStage;
import com.zalviren.combiner.combine.symbols.NameIndexKey;
import com.zalviren.shaded.com.github.javaparser.ast.CompilationUnit;
import com.zalviren.shaded.com.github.javaparser.ast.Node;
import com.zalviren.shaded.com.github.javaparser.ast.body.BodyDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.MethodDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.body.TypeDeclaration;
import com.zalviren.shaded.com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.zalviren.shaded.com.github.javaparser.resolution.TypeSolver;

/**
 * Resolves the type names of the test unit being merged: it keeps the resolver of the existing
 * unit and attaches a {@link NameIndexKey} to every type written in it and in the merged snippets.
 */
public final class SymbolResolverFactory implements UnitStage {

  private final TypeSolver baseResolver;

  private ResolverFactory resolver;

  public SymbolResolverFactory(NamingStrategy typeRegistry, TypeSolver baseResolver) {
    this.baseResolver = baseResolver;
    this.resolver = new ResolverFactory(new CompilationUnit(), baseResolver);
  }

  public ResolverFactory getResolver() {
    return resolver;
  }

  @Override
  public void scan(CompilationUnit unit) {
    resolver = new ResolverFactory(unit, baseResolver);
    resolve(unit);
  }

  @Override
  public Node transform(Node node) {
    return resolve(node);
  }

  /** Attaches the key of the written name to every type in the node. */
  public Node resolve(Node node) {
    node.findAll(ClassOrInterfaceType.class)
        .forEach(type -> type.setData(NameIndexKey.KEY,
            new NameIndexKey(resolver, type.getNameWithScope())));
    return node;
  }

  public void addMethod(TypeDeclaration<?> type, MethodDeclaration method) {
    addMember(type, method);
  }

  public void addMember(TypeDeclaration<?> type, BodyDeclaration<?> member) {
    resolve(member);
    type.addMember(member);
  }
}
