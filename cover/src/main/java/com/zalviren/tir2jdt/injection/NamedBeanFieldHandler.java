/*
 * Extends the Spring bean handler to mock-bean configurations. Each mocked dependency becomes a
 * field with Spring's mock-bean annotation, named when the dependency has a bean name, and
 * autowired dependencies are added as in the parent. Both kinds share the inherited registry and
 * are sorted together by name, so createBeanExpression finds either kind. The static
 * asBeanAttribute here hides the parent's, so this class's methods require a MockBeanAttribute
 * while inherited ones require only a SpringTestConfig.
 */
package com.zalviren.tir2jdt.injection;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.framework.SpringFramework;
import com.zalviren.cover.commons.text.UniqueNameAllocator;
import com.zalviren.cover.spring.MockBeanAttribute;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.AnnotationRef;
import com.zalviren.tir.annotation.StringValue;
import com.zalviren.tir2jdt.AnnotationMapper;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.AstNodeFactory;
import com.zalviren.tir2jdt.TypeNameResolver;
import com.zalviren.tir2jdt.testframework.TestFramework;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NamedBeanFieldHandler extends BeanFieldHandler implements
    FrameworkHandler {

  public NamedBeanFieldHandler(UniqueNameAllocator nameSource) {
    super(nameSource);
  }

  private static MockBeanAttribute asBeanAttribute(Attribute attribute) {
    if (!(attribute instanceof MockBeanAttribute)) {
      throw new IllegalArgumentException(
          NamedBeanFieldHandler.class + " should only be used in conjunction with "
              + MockBeanAttribute.class + " attributes");
    }
    return (MockBeanAttribute) attribute;
  }

  @Override
  public final List<FieldDeclaration> createFieldDeclarations(
      TypeNameResolver typeNameResolver, AST ast, Attribute attribute,
      boolean isSpring, boolean isLegacy) {
    MockBeanAttribute beanAttribute = asBeanAttribute(attribute);
    AstBuilder astBuilder =
        new AstBuilder(ast, typeNameResolver, new AstNodeFactory(ast));
    return Stream.concat(
        beanAttribute.getDependencies().stream()
            .map(fieldAttribute -> {
              String name = nameRegistry.registerName(fieldAttribute, nameSource);
              final FieldDeclaration field;
              // A named dependency gets a private field plus a mock-bean annotation whose name
              // member is the bean name. Inserting at modifier index 0 puts the annotation before
              // private, e.g. @MockBean(name = "primary") private DataSource dataSource.
              if (fieldAttribute.beanName != null) {
                field = astBuilder
                    .createPrivateField(fieldAttribute.type, name);
                NormalAnnotation namedMockAnnotation =
                    astBuilder.createAnnotation(SpringFramework.CANONICAL.getMockBean());

                astBuilder
                    .addMemberValue(namedMockAnnotation, "name", new StringValue(
                        fieldAttribute.beanName));
                field.modifiers().add(0, namedMockAnnotation);
              } else {
                field = astBuilder.createAnnotatedField(fieldAttribute.type, name,
                    SpringFramework.CANONICAL.getMockBean());
              }
              // In a Spring test, mocked fields also get the autowired annotation on top of the
              // mock-bean one.
              if (isSpring) {
                astBuilder
                    .addAnnotation(SpringFramework.CANONICAL.getAutowired(), field);
              }
              return Pair.of(
                  name,
                  field);
            }),
        ((SpringTestConfig) beanAttribute).getAutowiredDependencies().stream()
            .map(fieldAttribute -> createField(astBuilder, fieldAttribute)))
        .sorted(Comparator.comparing(Pair::getFirst))
        .map(Pair::getSecond).collect(Collectors.toList());
  }

  @Override
  public final List<ASTNode> createAnnotations(AnnotationMapper annotationMapper,
      AST ast, Attribute attribute, boolean isSpring, TestFramework testFramework) {
    // The parent's annotations come first; that call applies the parent's SpringTestConfig check.
    List<ASTNode> springList =
        super.createAnnotations(annotationMapper, ast, attribute, isSpring, testFramework);
    MockBeanAttribute beanAttribute = asBeanAttribute(attribute);
    // The default annotation is added only with at least one mocked dependency in a Spring test;
    // get() throws NoSuchElementException if the mapper maps it to empty.
    if (!beanAttribute.getDependencies().isEmpty()) {
      if (isSpring) {
        springList.add(
            annotationMapper
                .mapAnnotation(AnnotationRef.defaultAnnotation(), ast)
                .get());
      }
    }

    return springList;
  }
}
