package com.zalviren.advice;

import com.zalviren.analysis.advice.parameters.ParameterNameReader;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AnnotationNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Read the advice annotations on classes, methods, and method parameters.
 */
public class AdviceAnnotationReader {

  private static final Logger log = LoggerFactory.getLogger(AdviceAnnotationReader.class);

  /**
   * Finds the advice annotations on the specified class (or package-info class).
   *
   * @param className The class that is finding its advice.
   * @param sourceClass The class that contains the definition of what should be tested
   * @return A {@code TestingAdviceInformation} containing the found advice.
   */
  public final TestingAdviceInformation readClassAdvice(
      String className, ProjectClassNode sourceClass) {
    TestingAdviceInformation.Builder builder = new TestingAdviceInformation.Builder();

    // Reads both runtime-visible and runtime-invisible annotations. ASM leaves either list null
    // when there are none.
    Stream.of(sourceClass.visibleAnnotations, sourceClass.invisibleAnnotations)
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .forEach(annotation -> readAnnotation(className, annotation, builder));

    return builder.build();
  }

  /**
   * Finds the advice annotations on the specified method.
   *
   * @param methodID The ID of the method that is being tested.
   * @param sourceMethod The method node that contains the definition
   *                     of what should be tested
   * @return A {@code TestingAdviceInformation} containing the found advice.
   */
  public final TestingAdviceInformation readMethodAdvice(
      MethodIdentifier methodID, MethodNode sourceMethod) {

    TestingAdviceInformation.Builder builder = new TestingAdviceInformation.Builder();

    Stream.of(sourceMethod.visibleAnnotations, sourceMethod.invisibleAnnotations)
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .forEach(annotation -> readAnnotation(methodID.toString(), annotation, builder));

    return builder.build();
  }

  /**
   * Finds the advice annotations on the specified parameter of a method.
   * <br/>
   * Parameter can be specified either by position (zero-based index) or by name.
   * If an index is specified, it has priority over the name.
   * <br/>
   * The name is used as a fallback, but is not always available, e.g. without
   * debug information the parameter names may be missing.
   *
   * @param methodID     The ID of the method that contains the parameter to be tested.
   * @param sourceMethod The method node that contains the definition
   *                     of what should be tested.
   * @param index        The zero-based index of the parameter to be tested, as given
   *                     by its position in the method's parameter list.
   *                     This has priority over the parameter name, if both are specified.
   * @param parameterName An optional name of the parameter in question.
   * @return A {@code TestingAdviceInformation} containing the found advice.
   */
  public final TestingAdviceInformation readParameterAdvice(MethodIdentifier methodID,
                                                            MethodNode sourceMethod,
                                                            @Nullable Integer index,
                                                            @Nullable String parameterName) {
    // An explicit index wins over the name. A name lookup that finds nothing yields -1, as does
    // giving neither, and both return NONE.
    int argumentIndex = index != null
        ? index
        : parameterName != null
            ? indexOfParameterNamed(sourceMethod, methodID.getClassNameAsClassName(), parameterName)
            : -1;
    if (argumentIndex < 0) {
      return TestingAdviceInformation.NONE;
    }
    TestingAdviceInformation.Builder builder = new TestingAdviceInformation.Builder();
    // Arrays too short to hold the index are skipped rather than indexed. Parameters with no
    // annotations may have a null list.
    Stream.of(sourceMethod.visibleParameterAnnotations, sourceMethod.invisibleParameterAnnotations)
        .filter(Objects::nonNull)
        .filter(annotationLists -> annotationLists.length > argumentIndex)
        .map(annotationLists -> annotationLists[argumentIndex])
        .filter(Objects::nonNull)
        .flatMap(Collection::stream)
        .filter(Objects::nonNull)
        .forEach(
            annotation ->
                readAnnotation(methodID + "#param" + argumentIndex, annotation, builder));

    return builder.build();
  }

  private void readAnnotation(
      String elementName, AnnotationNode annotation, TestingAdviceInformation.Builder builder) {
    // Annotation types are matched by their JVM descriptor, so each case needs the L...; form.
    switch (annotation.desc) {
      case "Lcom/zalviren/cover/annotations/InTestsMock;":
        forEachMockEntry(
            elementName, annotation, (ClassName entry, MockingDecision decision) ->
                builder.configure(target -> target.mocks.put(entry, decision)));
        break;

      case "Lcom/zalviren/cover/annotations/InTestsMockStatic;":
        forEachMockEntry(
            elementName, annotation, (ClassName entry, MockingDecision decision) ->
                builder.configure(target -> target.mockStatics.put(entry, decision)));
        break;

      case "Lcom/zalviren/cover/annotations/InTestsMockConstruction;":
        forEachMockEntry(
            elementName, annotation, (ClassName entry, MockingDecision decision) ->
                builder.configure(target -> target.mockConstructions.put(entry, decision)));
        break;

      // Container annotations of repeated advice hold the individual annotations under "value".
      // Each one is read under the same element name, as if declared directly.
      case "Lcom/zalviren/cover/annotations/InTestsMockStatic$Repeatable;":
      case "Lcom/zalviren/cover/annotations/InTestsMockConstruction$Repeatable;":
      case "Lcom/zalviren/cover/annotations/InTestsMock$Repeatable;":
        Map<String, Object> values = annotationValues(annotation);
        @SuppressWarnings("unchecked")
        List<AnnotationNode> list = (List<AnnotationNode>) (values.get("value"));
        list.forEach(elem -> readAnnotation(elementName, elem, builder));
        break;

      default:
        // Not an advice annotation: nothing to do.
        break;
    }
  }

  @SuppressWarnings("unchecked")
  private static void forEachMockEntry(String elementName,
                                       AnnotationNode annotation,
                                       BiConsumer<ClassName, MockingDecision> consumer) {

    // Every class listed under "value" gets the same decision. A later put for the same class in
    // one builder replaces the earlier one.
    Map<String, Object> values = annotationValues(annotation);
    MockingDecision decision = decisionOf(values);
    List<Type> entries = (List<Type>) (values.get("value"));
    log.debug("MockingDecision advice for {} from @{} is {}",
        elementName, ClassName.ofDescriptor(annotation.desc), decision);
    entries.forEach(entry -> consumer.accept(ClassName.ofDescriptor(entry.getDescriptor()), decision));
  }

  private static Map<String, Object> annotationValues(AnnotationNode annotation) {
    // ASM stores annotation values as one flat list alternating name and value. For example,
    // ["value", types, "decision", enumPair] gives two map entries.
    Map<String, Object> values = new LinkedHashMap<>();
    for (Iterator<Object> iterator = annotation.values.iterator(); iterator.hasNext(); ) {
      String name = iterator.next().toString();
      Object value = iterator.next();
      values.put(name, value);
    }
    return values;
  }

  private static MockingDecision decisionOf(Map<String, Object> values) {
    // ASM stores an enum value as a two-element array: the enum descriptor, then the constant
    // name. With no decision given, mocking is recommended.
    String[] decision = (String[]) values.get("decision");
    if (decision == null) {
      return MockingDecision.MOCKING_RECOMMENDED;
    }
    assert decision.length == 2 : String.format("Expected 2 entries in %s", Arrays.toString(decision));
    assert "Lcom/zalviren/cover/annotations/MockDecision;".equals(decision[0]) : String.format("Unexpected: %s", decision[0]);
    switch (decision[1]) {
      case "ALLOWED":
        return MockingDecision.MOCKING_ALLOWED;

      case "FORBIDDEN":
        return MockingDecision.MOCKING_FORBIDDEN;

      case "REQUIRED":
        return MockingDecision.MOCKING_REQUIRED;

      case "RECOMMENDED":
        return MockingDecision.MOCKING_RECOMMENDED;

      default:
        // Unrecognised decision: fall back to the default.
        return MockingDecision.MOCKING_RECOMMENDED;
    }
  }

  private static int indexOfParameterNamed(MethodNode method,
                                           ClassName onClass,
                                           String parameterName) {
    // Returns the position in the read name list. Gives -1 when no names are available or none
    // matches.
    List<String> names = ParameterNameReader.readNames(onClass, method);
    for (int i = 0; names != null && i < names.size(); i++) {
      String name = names.get(i);
      if (parameterName.equals(name)) {
        return i;
      }
    }
    return -1;
  }
}
