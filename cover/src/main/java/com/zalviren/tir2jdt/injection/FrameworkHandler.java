/*
 * Defines what each dependency-injection style supplies to a generated test: fields, class
 * annotations, a runner type and expressions that name a bean field. forFrameworks chooses the
 * implementation from the test's attributes. Handlers keep the names they allocate, so the same
 * instance must serve both field creation and later bean lookups.
 */
package com.zalviren.tir2jdt.injection;

import com.zalviren.cover.commons.text.UniqueNameAllocator;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.cover.spring.MockBeanAttribute;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.PlainAttribute;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir2jdt.AnnotationMapper;
import com.zalviren.tir2jdt.TypeNameResolver;
import com.zalviren.tir2jdt.testframework.TestFramework;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public interface FrameworkHandler {

  List<FieldDeclaration> createFieldDeclarations(TypeNameResolver typeNameResolver,
      AST ast, Attribute attribute, boolean isSpring, boolean isLegacy);

  List<ASTNode> createAnnotations(AnnotationMapper annotationMapper, AST ast,
      Attribute attribute, boolean isSpring, TestFramework testFramework);

  Optional<ClassName> findBeanType(Attribute attribute,
      TestFramework testFramework);

  /**
   * Returns a name expression for the field holding a bean of the given type and optional bean
   * name.
   */
  Expression createBeanExpression(AST ast, TypeModel beanType, @Nullable String name);

  static FrameworkHandler forFrameworks(final List<? extends Attribute> attributes,
      UniqueNameAllocator nameSource) {
    // Attributes are tried in list order and the first of a known kind decides; later ones are
    // ignored. Each call builds a fresh handler that shares the given allocator. An empty list, or
    // one with no known kind, throws IllegalArgumentException.
    return attributes.stream().map(attribute -> {
      // This test stays ahead of SpringTestConfig because NamedBeanFieldHandler also reads its
      // attribute as a SpringTestConfig; swapping them would send mock-bean attributes to
      // BeanFieldHandler.
      if (attribute instanceof MockBeanAttribute) {
        return new NamedBeanFieldHandler(nameSource);
      } else if (attribute instanceof SpringTestConfig) {
        return new BeanFieldHandler(nameSource);
      } else if (attribute instanceof PlainAttribute) {
        return new NoFrameworkHandler();
      } else if (attribute instanceof MockitoAttribute) {
        return new MockitoHandler(nameSource);
      } else {
        return null;
      }
    }).filter(Objects::nonNull).findFirst()
        .orElseThrow(() -> new IllegalArgumentException(
            "Unknown framework " + attributes + " for Java conversion"));
  }
}
