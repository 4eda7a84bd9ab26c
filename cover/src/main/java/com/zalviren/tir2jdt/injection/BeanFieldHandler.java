/*
 * Turns a Spring test configuration into the test class's autowired dependency fields and its
 * class-level annotations, then names those fields when other code refers to a bean.
 * createFieldDeclarations gets each field name from the shared allocator and records it in this
 * instance's registry. createBeanExpression reads that registry, so it only finds names after the
 * same instance has created the fields. findBeanType picks the runner class from the test kind and
 * the test framework. Every public method first requires the attribute to be a SpringTestConfig
 * and throws IllegalArgumentException otherwise.
 */
package com.zalviren.tir2jdt.injection;

import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.text.UniqueNameAllocator;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.spring.MockBeanAttribute;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.tir.AnnotationEntry;
import com.zalviren.tir.AnnotationKind;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.FieldAttribute;
import com.zalviren.tir.TestAttribute;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir2jdt.AnnotationMapper;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.AstNodeFactory;
import com.zalviren.tir2jdt.TypeNameResolver;
import com.zalviren.tir2jdt.testframework.TestFramework;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class BeanFieldHandler implements FrameworkHandler {

  /**
   * Maps each dependency's type and bean name to its allocated field name; protected so the
   * mock-bean subclass registers into the same map.
   */
  protected final FieldNameRegistry nameRegistry = new FieldNameRegistry();
  protected final UniqueNameAllocator nameSource;

  public BeanFieldHandler(UniqueNameAllocator nameSource) {
    this.nameSource = nameSource;
  }

  private static SpringTestConfig asBeanAttribute(Attribute attribute) {
    if (!(attribute instanceof SpringTestConfig)) {
      throw new IllegalArgumentException(
          BeanFieldHandler.class + " should only be used in conjunction with "
              + MockBeanAttribute.class + " attributes");
    }
    return (SpringTestConfig) attribute;
  }

  @Override
  public List<FieldDeclaration> createFieldDeclarations(
      TypeNameResolver typeNameResolver, AST ast, Attribute attribute,
      boolean isSpring, boolean isLegacy) {
    SpringTestConfig springTest = asBeanAttribute(attribute);
    AstBuilder astBuilder =
        new AstBuilder(ast, typeNameResolver, new AstNodeFactory(ast));
    // Names are allocated in dependency order, but the fields come back sorted by name, e.g.
    // orderService before userRepository, so output order follows the names rather than the input
    // list.
    return springTest.getAutowiredDependencies().stream()
        .map(fieldAttribute -> createField(astBuilder, fieldAttribute))
        .sorted(Comparator.comparing(Pair::getFirst))
        .map(Pair::getSecond).collect(Collectors.toList());
  }

  /**
   * Allocates and records a unique name, then pairs it with a field carrying Spring's autowired
   * annotation; the name travels with the field so callers can sort on it.
   */
  protected final Pair<String, FieldDeclaration> createField(
      AstBuilder builder, FieldAttribute beanAttribute) {
    String name = nameRegistry.registerName(beanAttribute, nameSource);
    return Pair
        .of(name, builder.createAnnotatedField(beanAttribute.type, name,
            SpringFramework.CANONICAL.getAutowired()));
  }

  @Override
  public List<ASTNode> createAnnotations(AnnotationMapper annotationMapper,
      AST ast, Attribute attribute, boolean isSpring, TestFramework testFramework) {
    SpringTestConfig beanAttribute = asBeanAttribute(attribute);
    // Starts from the configurations built with no extra entries. Entries the mapper cannot map
    // yield empty Optionals and are dropped by the flatMap.
    return beanAttribute.buildConfigurations(Collections.emptySet()).stream()
        .filter(annotation -> {
          // A Spring runner entry survives only when the framework has no runner of its own. It is
          // then rewritten to carry the framework's test class annotation as a class value, if
          // there is one; otherwise it is left as is.
          if (testFramework.getRunner().isPresent()) {
            return !annotation.attribute().equals(TestAttribute.RUN_WITH_SPRINGRUNNER);
          }
          return true;
        })
        // The Spring runner annotation names the framework's Spring test class annotation, such
        // as SpringExtension for JUnit 5.
        .map(annotation -> annotation.attribute().equals(TestAttribute.RUN_WITH_SPRINGRUNNER)
            && testFramework.getTestClassAnnotation().isPresent()
            ? new AnnotationEntry(AnnotationKind.RUN_WITH_SPRINGRUNNER,
                new AnnotationValue.ClassValue(testFramework.getTestClassAnnotation().get()))
            : annotation)
        .map(annotation -> annotationMapper.mapAnnotation(annotation, ast))
        .flatMap(Optionals::streamOf)
        .collect(Collectors.toList());
  }

  @Override
  public final Optional<ClassName> findBeanType(Attribute attribute,
      TestFramework testFramework) {
    SpringTestConfig springTest = asBeanAttribute(attribute);
    // Non-Spring tests get no runner. A Spring attribute or repository test gets the framework's
    // Spring runner if it has one, else any plain runner, else empty; e.g. a repository test
    // yields the Spring runner even when attribute.isSpring() is false.
    if (springTest.getTestKind() ==
        SpringTestConfig.TestKind.NON_SPRING_TEST_KIND) {
      return Optional.empty();
    }
    if (testFramework.getSpringRunner().isPresent() && (attribute
        .isSpring() || springTest.getTestKind() ==
        SpringTestConfig.TestKind.REPOSITORY_TEST_KIND)) {
      return testFramework.getSpringRunner();
    }
    if (testFramework.getRunner().isPresent()) {
      return testFramework.getRunner();
    }

    return Optional.empty();
  }

  @Override
  public final Expression createBeanExpression(AST ast, TypeModel beanType,
      @Nullable final String name) {
    // Null when nothing was registered for this exact type and name pair, e.g. before
    // createFieldDeclarations ran on this instance; the assertion catches that only when
    // assertions are enabled.
    final String fieldName = nameRegistry.lookupName(beanType, name);
    assert fieldName != null : MessageFormat
        .format("Unexpected null field name for bean type {0} and name {1}", beanType,
            name);
    return ast.newSimpleName(fieldName);
  }
}
