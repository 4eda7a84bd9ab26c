/*
 * Builds Mockito-style test fields and the runner annotation. The subject under test gets the
 * subject annotation and its collaborators get the mock annotation. Names come from the shared
 * allocator and are kept in this handler's registry, which createBeanExpression reads back, so
 * fields must be created first. Spring tests get no class annotation here.
 */
package com.zalviren.tir2jdt.injection;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.text.UniqueNameAllocator;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.mockito.MockitoAttribute;
import com.zalviren.cover.frameworks.mockito.MockitoDescriptors;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.FieldAttribute;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.TestAttribute;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir2jdt.AnnotationMapper;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.AstNodeFactory;
import com.zalviren.tir2jdt.TypeNameResolver;
import com.zalviren.tir2jdt.testframework.TestFramework;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public class MockitoHandler implements FrameworkHandler {

  /**
   * Per-instance map from type and bean name to the allocated field name.
   */
  private final FieldNameRegistry nameRegistry = new FieldNameRegistry();
  private final UniqueNameAllocator nameSource;

  public MockitoHandler(UniqueNameAllocator nameSource) {
    this.nameSource = nameSource;
  }

  @Override
  public final List<FieldDeclaration> createFieldDeclarations(
      TypeNameResolver typeNameResolver, AST ast, Attribute attribute,
      boolean isSpring, boolean isLegacy) {
    // Other attribute kinds get null rather than a list, so callers must check for it.
    if (!(attribute instanceof MockitoAttribute)) {
      return null;
    }

    MockitoAttribute mockito = (MockitoAttribute) attribute;
    AstBuilder builder =
        new AstBuilder(ast, typeNameResolver, new AstNodeFactory(ast));
    // Subject fields never take the Spring form; mock fields take it only in a Spring, non-legacy
    // test. Both groups are sorted together by name.
    return Stream.concat(
        mockito.getInjectMocks().stream().map(
            fieldAttribute -> createField(builder, fieldAttribute,
                MockitoDescriptors.subjectAnnotation, false)),
        mockito.getMocks().stream().map(
            fieldAttribute -> createField(builder, fieldAttribute,
                MockitoDescriptors.mockAnnotation, isSpring && !isLegacy)))
        .sorted(Comparator.comparing(Pair::getFirst))
        .map(Pair::getSecond).collect(Collectors.toList());
  }

  private Pair<String, FieldDeclaration> createField(
      AstBuilder builder,
      FieldAttribute fieldAttribute,
      ClassName annotation, boolean isSpring) {
    String name = nameRegistry.registerName(fieldAttribute, nameSource);
    // The flag chooses between the builder's two field forms; the name is registered either way.
    if (isSpring) {
      return Pair
          .of(name, builder.createMockField(fieldAttribute.type, name, annotation));
    } else {
      return Pair
          .of(name, builder.createAnnotatedField(fieldAttribute.type, name, annotation));
    }
  }

  @Override
  public final List<ASTNode> createAnnotations(AnnotationMapper annotationMapper,
      AST ast, Attribute attribute, boolean isSpring, TestFramework testFramework) {
    // Spring tests get no class annotation from this handler.
    if (isSpring) {
      return Collections.emptyList();
    }
    // The runner choice below reads these attributes; with assertions disabled, an absent value
    // fails at get() with NoSuchElementException.
    assert annotationMapper.getAttributes().isPresent()
        : "Mockito version must be present to use Mockito Annotations";


    // One single-member annotation: its type name is what the mapper gives for the runner
    // attribute, and its value is a class literal of the Mockito runner picked from the mapper's
    // attributes and descriptor.
    SingleMemberAnnotation runWithMockito = ast.newSingleMemberAnnotation();
    runWithMockito.setTypeName(annotationMapper.toName(TestAttribute.RUN_WITH_SPRINGRUNNER));
    TypeLiteral typeLiteral = ast.newTypeLiteral();
    ClassName mockitoRunner =
        MockitoDescriptors.runnerFor(annotationMapper.getAttributes().get(),
            annotationMapper.getDescriptor());
    typeLiteral.setType(ast.newSimpleType(annotationMapper.nameResolver.qualifiedNameOf(mockitoRunner)));
    runWithMockito.setValue(typeLiteral);
    return Collections.singletonList(runWithMockito);
  }

  @Override
  public final Optional<ClassName> findBeanType(Attribute attribute,
      TestFramework testFramework) {
    // Mockito tests never supply a runner through this method.
    return Optional.empty();
  }

  @Override
  public final Expression createBeanExpression(AST ast, TypeModel beanType,
      @Nullable final String name) {
    // No assertion here; a name that was never registered reaches newSimpleName as null.
    return ast.newSimpleName(nameRegistry.lookupName(beanType, name));
  }
}
