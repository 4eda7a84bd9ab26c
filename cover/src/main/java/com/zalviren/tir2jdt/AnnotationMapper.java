package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MemberValuePair;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.tir.AnnotationSpec;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.TestAttribute;
import com.zalviren.tir2jdt.testframework.TestFramework;

import java.util.Map;
import java.util.Optional;

/**
 * Turns the annotations of the test model into JDT annotations of the test framework in use. An
 * attribute names its own annotation class, or the framework chooses it; an expected exception is
 * a parameter of the framework's test annotation.
 */
public final class AnnotationMapper {

  public final TypeNameResolver nameResolver;
  private final TestFramework framework;

  public AnnotationMapper(final TypeNameResolver nameResolver, final TestFramework framework) {
    this.nameResolver = nameResolver;
    this.framework = framework;
  }

  /** The Mockito version that the framework's tests use, if one is configured. */
  public Optional<MockitoVersion> getAttributes() {
    return framework.getOptionalConfig();
  }

  public TestFramework getDescriptor() {
    return framework;
  }

  /** @return the annotation class of the attribute, or empty if the framework has none for it */
  public Optional<ClassName> annotationClass(final TestAttribute attribute) {
    if (attribute.equals(TestAttribute.TEST_WITH_EXPECTED_EXCEPTION)) {
      return Optional.of(framework.getTestAnnotation());
    }
    final Optional<ClassName> className = attribute.getClassName();
    return className.isPresent() ? className : framework.getAnnotationFor(attribute);
  }

  /** The name of the attribute's annotation class, imported as the test needs it. */
  public Name toName(final TestAttribute attribute) {
    return nameResolver.qualifiedNameOf(annotationClass(attribute)
        .orElseThrow(() -> new AssertionError("Annotation " + attribute + " not supported")));
  }

  /**
   * A marker annotation without values, a single-member annotation for a lone "value", else a
   * normal annotation with one pair per value.
   *
   * @return empty if the framework has no annotation for the attribute
   */
  public Optional<Annotation> mapAnnotation(final AnnotationSpec spec, final AST ast) {
    final Optional<ClassName> className = annotationClass(spec.attribute());
    if (!className.isPresent()) {
      return Optional.empty();
    }
    final Name typeName = nameResolver.qualifiedNameOf(className.get());
    final Map<String, Object> values = spec.getValues();
    if (values.isEmpty()) {
      final MarkerAnnotation annotation = ast.newMarkerAnnotation();
      annotation.setTypeName(typeName);
      return Optional.of(annotation);
    }
    if (values.size() == 1 && values.containsKey("value")) {
      final SingleMemberAnnotation annotation = ast.newSingleMemberAnnotation();
      annotation.setTypeName(typeName);
      annotation.setValue(nameResolver.annotationValueExpr((AnnotationValue) values.get("value")));
      return Optional.of(annotation);
    }
    final NormalAnnotation annotation = ast.newNormalAnnotation();
    annotation.setTypeName(typeName);
    for (final Map.Entry<String, Object> value : values.entrySet()) {
      final MemberValuePair pair = ast.newMemberValuePair();
      pair.setName(ast.newSimpleName(value.getKey()));
      pair.setValue(nameResolver.annotationValueExpr((AnnotationValue) value.getValue()));
      annotation.values().add(pair);
    }
    return Optional.of(annotation);
  }

  /** Like {@link #mapAnnotation}, for an attribute that the framework must support. */
  public Annotation createAnnotation(final AST ast, final AnnotationSpec spec) {
    return mapAnnotation(spec, ast)
        .orElseThrow(() -> new AssertionError("Annotation " + spec + " not supported"));
  }
}
