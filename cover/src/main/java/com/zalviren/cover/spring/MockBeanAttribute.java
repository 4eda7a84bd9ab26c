/*
 * Models a Spring test configuration that also carries a list of bean dependencies to replace with
 * mocks. The static create method fills a MockBeanBuilder from the class's field types, extra
 * types and known beans, then builds the attribute. applyTo turns each dependency into one or two
 * annotated fields on the test model. Each with* method rebuilds the base configuration and wraps
 * it again with the same dependency list. toString, dependsOn, getAdditionalDependencies and
 * toJson extend the base results with the mocked dependencies.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.commons.naming.NameGenerator;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.tir.AnnotationEntry;
import com.zalviren.tir.AnnotationKind;
import com.zalviren.tir.AnnotationValue;
import com.zalviren.tir.ConfigurationTypes;
import com.zalviren.tir.DependencyProvider;
import com.zalviren.tir.FieldSpec;
import com.zalviren.tir.TestModel;
import com.zalviren.tir.TypedBean;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeUtils;
import com.zalviren.tir.model.ClassInfo;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.types.signature.model.ClassTypeExpr;
import com.zalviren.tir.types.signature.model.ParameterizedTypeExpr;
import com.zalviren.tir.types.signature.model.TypeExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A model class for tests that use {@code @MockBean}.
 *
 */
@DoesNotCallUserCode
public class MockBeanAttribute extends SpringTestConfig implements DependencyProvider {
  /**
   * The dependencies that are not built but should be mocked.
   */
  private final List<BeanDependency> dependencies;

  public MockBeanAttribute(
      SpringTestConfig base, List<BeanDependency> dependencies) {
    super(base);
    // Copied, so later changes to the caller's list do not reach this attribute.
    this.dependencies = new ArrayList<>(dependencies);
  }

  @Override
  public final TestModel applyTo(
      TestModel base, SpringTypeMatcher baseMatcher, boolean isBaseEtAl) {
    // The base configuration is applied first; the mock fields are then added to the field set of
    // that result.
    TestModel result = super.applyTo(base, baseMatcher, isBaseEtAl);
    SortedSet<FieldSpec> types = result.getFields();
    // One name generator serves every field created in this call.
    NameGenerator generator = new NameGenerator();
    List<FieldSpec> annotations = dependencies.stream()
        .flatMap(type -> {
          List<FieldSpec> pair = new ArrayList<>();
          AnnotationEntry mockBean;
          // A named dependency gets a @MockBean carrying its name; an unnamed one gets a bare
          // @MockBean.
          if (type.beanName != null) {
            Map<String, AnnotationValue> values =
                Collections.singletonMap("name", new AnnotationValue.StringValue(type.beanName));
            mockBean = new AnnotationEntry(AnnotationKind.MOCK_BEAN, values);
          } else {
            mockBean = new AnnotationEntry(AnnotationKind.MOCK_BEAN);
          }
          AnnotationEntry mockBeanList = AnnotationEntry.forCollectionField();
          // A list or set yields two fields: the collection itself with the collection-field
          // annotation, and its element type with @MockBean. For example, List<Repo> gives a
          // List<Repo> field and a Repo field.
          if (TypeUtils.matches(type.type, BeanDependency.listType)
              || TypeUtils.matches(type.type, BeanDependency.setType)) {
            pair.add(FieldSpec.create(type.type, generator, new AnnotationEntry[] {mockBeanList}));
            pair.add(FieldSpec.create(type.type.getTypeArguments()[0], generator,
                new AnnotationEntry[] {mockBean}));
          } else if (TypeUtils.matches(type.type, BeanDependency.mapType)
              && type.type.getTypeArguments()[0].equals(TypeUtils.STRING_TYPE)) {
            pair.add(FieldSpec.create(type.type, generator, new AnnotationEntry[] {mockBeanList}));
            pair.add(FieldSpec.create(type.type.getTypeArguments()[1], generator,
                new AnnotationEntry[] {mockBean}));
          } else {
            // Any other dependency is mocked by its erased type, so Repo<Foo> becomes a Repo
            // field.
            pair.add(FieldSpec.create(TypeExpr.of(type.type.toJavaType().erasure()), generator,
                new AnnotationEntry[] {mockBean}));
          }
          return pair.stream();
        })
        .collect(Collectors.toList());
    types.addAll(annotations);
    return result;
  }

  @DoesNotCallUserCode
  public final List<BeanDependency> getDependencies() {
    return dependencies;
  }

  @Override
  public final SpringTestConfig withAutowiredDependencies(List<BeanDependency> autowiredDependencies) {
    // Rebuilding through the base and re-wrapping keeps the mock list on the new configuration.
    return new MockBeanAttribute(
        super.withAutowiredDependencies(autowiredDependencies), this.dependencies);
  }

  public static MockBeanAttribute create(SpringFactoryRegistry knownBeans,
      java.util.function.Predicate<TypeExpr> isBuiltType,
      boolean considerParentContext, SpringTypeMatcher typeMatcher,
      TypeExpr classType, ClassInfo classInfo,
      List<String> propertyFiles, List<Class<?>> additionalTypes,
      SpringProxy springProxy, @Nullable List<BeanDependency> extraDependencies) {
    MockBeanBuilder builder = new MockBeanBuilder(springProxy);
    // Field types of the class that match a configuration or bean type are treated as autowired.
    final List<TypeExpr> autowired = Arrays.stream(classInfo.getFieldTypes())
        .filter(type -> type.anyClassMatches(typeMatcher::isConfigurationType)
            || type.anyClassMatches(typeMatcher::isBeanType))
        .collect(Collectors.toList());
    // Their classes, together with additionalTypes, are registered as property sources.
    builder.addPropertySources(
        ConfigurationTypes.of(
            Stream.concat(
                autowired.stream().map(TypeExpr::toJavaType).map(JavaType::toClass),
                additionalTypes.stream())
                .collect(Collectors.toList())));
    builder.autowiredDependencies.addAll(
        autowired.stream()
            .map(type -> BeanDependency.create(type, null))
            .collect(Collectors.toList()));
    if (extraDependencies != null) {
      builder.autowiredDependencies.addAll(extraDependencies);
    }
    // Runs after the autowired list is filled, because a known bean whose raw type is already
    // autowired is skipped there.
    builder.collectDependencies(knownBeans, isBuiltType, typeMatcher);
    TypeExpr classInfoType = (TypeExpr) classInfo;
    // A context class is added on its own; otherwise the class is recorded as a dependency class
    // alongside classType.
    if (!classInfo.isContextClass()) {
      builder.addDependencyClass(classInfoType, classType);
    } else {
      builder.addContextClass(classType);
    }
    // Property files are looked up only when some known bean's runtime class or the class type
    // itself has an injection point.
    boolean needsProperties = knownBeans.keys().stream().anyMatch(k -> k.type.runtimeClass().map(SpringReflection::hasInjectionPoint).orElse(false))
    || classType.anyClassMatches(SpringReflection::hasInjectionPoint);
    if (needsProperties) {
      // The cast is needed to reach the class loader that findPropertyFiles searches.
      assert classType instanceof ClassTypeExpr
          : String.format("Expected %s to be a concrete type", classType);
      builder.addPropertySources(
          ApplicationProperties.findPropertyFiles(
              ((ClassTypeExpr)classType).getTypeClass().getClassLoader(), propertyFiles));
    }
    // The same propertyFiles list is also passed as the profiles.
    builder.addProfiles(propertyFiles);
    return builder.buildAttribute(classInfoType.toJavaType(), typeMatcher, considerParentContext);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(super.toString());

    if (!dependencies.isEmpty()) {
      result.append(" @MockBean ").append(dependencies);
    }
    return result.toString();
  }

  @Override
  public boolean dependsOn(ReferenceType type) {
    // A dependency counts only when its type equals the given reference type exactly.
    return super.dependsOn(type)
        || dependencies.stream().anyMatch(dependencyType -> dependencyType.type.equals(type));
  }

  @Override
  public final List<TypedBean> getAdditionalDependencies() {
    // Each dependency is re-created as a plain TypedBean with the same type and bean name.
    return dependencies.stream()
        .map(dependency -> new TypedBean(
                dependency.type,
                dependency.beanName))
        .collect(Collectors.toList());
  }

  @Override
  public final SpringTestConfig withTestPropertySources(List<String> propertySources) {
    return new MockBeanAttribute(super.withTestPropertySources(propertySources), this.dependencies);
  }

  @Override
  public final SpringTestConfig withPropertySources(List<String> propertySources) {
    return new MockBeanAttribute(super.withPropertySources(propertySources), this.dependencies);
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = super.toJson();
    // The attribute kind is stored as "Spring", and the mocked dependencies go under
    // "dependenciesToMock" as an array of their own JSON objects.
    json.put("attributeKind", "Spring");
    JSONArray arr = new JSONArray();
    this.dependencies.forEach(typedBean -> arr.add(typedBean.toJson()));
    json.put("dependenciesToMock", arr);
    return json;
  }
}
