package com.zalviren.tir;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An annotation of a generated test class or field, of a known kind, with its parameters: what
 * the Spring and Mockito test configurations put on the test class.
 */
public class AnnotationEntry extends AnnotationSpec {

  public AnnotationEntry(final AnnotationKind kind) {
    super(kind);
  }

  public AnnotationEntry(final AnnotationKind kind, final AnnotationValue value) {
    super(kind, value);
  }

  public AnnotationEntry(final AnnotationKind kind, final Map<String, ? extends AnnotationValue> values) {
    super(kind, values);
  }

  public AnnotationEntry(final TestAttribute attribute, final Map<String, ?> values) {
    super(attribute, values);
  }

  /** The annotation as an entry: itself if it is one, otherwise an entry of its type and values. */
  public static AnnotationEntry of(final AnnotationSpec annotation) {
    return annotation instanceof AnnotationEntry ? (AnnotationEntry) annotation
        : new AnnotationEntry(annotation.getType(), annotation.getValues());
  }

  /** The known kind of the annotation; null where its type is not one of the known kinds. */
  @Override
  public AnnotationKind getKind() {
    return getType() instanceof AnnotationKind ? (AnnotationKind) getType() : null;
  }

  /** The parameters, by name. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Map<String, AnnotationValue> getParameters() {
    return (Map) getValues();
  }

  /** {@code @Autowired}. */
  public static AnnotationEntry autowired() {
    return new AnnotationEntry(AnnotationKind.AUTOWIRED);
  }

  /** {@code @DirtiesContext}. */
  public static AnnotationEntry dirtiesContext() {
    return new AnnotationEntry(AnnotationKind.DIRTIES_CONTEXT);
  }

  /** {@code @Autowired} on a field that collects the mocked beans of a type, such as a list. */
  public static AnnotationEntry forCollectionField() {
    return autowired();
  }

  /** {@code @ContextConfiguration} with the classes and locations of the context. */
  public static AnnotationEntry forContext(final SpringContextSpec context) {
    final Map<String, AnnotationValue> values = new LinkedHashMap<>();
    if (!context.getClasses().isEmpty()) {
      values.put("classes", classes(context.getClasses()));
    }
    if (!context.getLocations().isEmpty()) {
      values.put("locations", new AnnotationValue.ArrayValue(context.getLocations().stream()
          .map(AnnotationValue.StringValue::new).collect(Collectors.toList())));
    }
    return new AnnotationEntry(AnnotationKind.CONTEXT_CONFIGURATION, values);
  }

  /** {@code @ActiveProfiles} of each profile named, as the profiles' annotations. */
  public static List<AnnotationEntry> fromStrings(final List<String> profiles) {
    final List<AnnotationEntry> entries = new ArrayList<>();
    if (!profiles.isEmpty()) {
      entries.add(new AnnotationEntry(AnnotationKind.ACTIVE_PROFILES, new AnnotationValue.ArrayValue(
          profiles.stream().map(AnnotationValue.StringValue::new).collect(Collectors.toList()))));
    }
    return entries;
  }

  /** {@code @TestPropertySource} with the inline properties and the property files. */
  public static List<AnnotationEntry> testPropertySources(final List<?> properties, final List<String> locations) {
    final Map<String, AnnotationValue> values = new LinkedHashMap<>();
    if (!properties.isEmpty()) {
      values.put("properties", strings(properties));
    }
    if (!locations.isEmpty()) {
      values.put("locations", strings(locations));
    }
    return Collections.singletonList(new AnnotationEntry(AnnotationKind.TEST_PROPERTY_SOURCE, values));
  }

  /** {@code @WebFluxTest} of the controllers. */
  public static AnnotationEntry webFluxTest(final List<Class<?>> controllers) {
    return new AnnotationEntry(AnnotationKind.WEB_FLUX_TEST,
        Collections.singletonMap("controllers", classes(controllers)));
  }

  private static AnnotationValue classes(final Collection<Class<?>> classes) {
    return new AnnotationValue.ArrayValue(classes.stream().map(ClassName::of)
        .map(AnnotationValue.ClassValue::new).collect(Collectors.toList()));
  }

  private static AnnotationValue strings(final Collection<?> values) {
    return new AnnotationValue.ArrayValue(values.stream().map(String::valueOf)
        .map(AnnotationValue.StringValue::new).collect(Collectors.toList()));
  }
}
