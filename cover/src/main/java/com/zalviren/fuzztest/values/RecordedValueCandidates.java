/*
 * Turns values recorded for the context's test case into candidate terms for one requested
 * concrete type, reading the record from the shared RecordedValuesStore. Strings merge regex
 * renderings of recorded patterns with recorded strings. Every integral type (int, short, byte,
 * long, char and their boxes) is derived from the recorded int values by narrowing or widening,
 * while float and double use their own lists and booleans get nothing. After the typed values, a
 * single null candidate may be appended for unresolved non-primitive contexts when the record saw
 * a null test, except for Collection or Map types whose names carry a JPA Table or Entity
 * annotation.
 */
package com.zalviren.fuzztest.values;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.agent.readwrite.Runtime;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.spi.resolution.ResolutionResult;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.mocking.TermFactory;
import com.zalviren.fuzztest.pattern.PatternNode;
import com.zalviren.fuzztest.scoring.ZeroValueScorer;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.model.reference.TypeReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** This generates objects using recorded values. */
public class RecordedValueCandidates extends AbstractValueProvider<ResolutionResult> {
  static {
    LoggerFactory.getLogger(RecordedValueCandidates.class);
  }

  /**
   * Looked up by the context's test case on every call, so records stored after construction are
   * seen.
   */
  private final RecordedValuesStore valueStore;
  /**
   * The same scorer instance is handed to every TermFactory call below.
   */
  private final ZeroValueScorer candidateBuilder;
  /**
   * Used as the depth of every term this provider creates, typed or null.
   */
  private final int maxDepth;

  public RecordedValueCandidates(
      RecordedValuesStore valueStore,
      ClassLoaderTypes types,
      int maxDepth) {
    super(types);
    this.candidateBuilder = new ZeroValueScorer();
    this.valueStore = valueStore;
    this.maxDepth = maxDepth;
  }

  @Override
  protected final Class<?> getValueClass() {
    // Matches the ResolutionResult context type that generateValues receives.
    return ResolutionResult.class;
  }

  @Override
  protected final List generateValues(Term type, ResolutionResult context) {

    // Null when no record was stored for this test case, including records the store rejected as
    // empty.
    final Runtime.RecordedValues state = valueStore.valuesFor((TestCase) context.getTestCase());

    // Non-concrete types return here, so the orElseThrow below cannot fail on this path.
    if (state == null || !((TypeFactory) type).concreteType().isPresent()) {
      return Collections.emptyList();
    }

    Class<?> concreteType =
        ((TypeFactory) type).concreteType()
            .orElseThrow(() -> new AssertionError("called find with non-concrete type"));

    // Raw list holding the terms of at most one typed branch plus possibly one null term.
    List result = new ArrayList();

    // find all unique recorded values of the right type.
    if (concreteType == String.class) {
      // Pattern renderings come first, then the recorded strings minus one placeholder literal;
      // distinct keeps the first occurrence, so a string equal to a rendering appears once. Unlike
      // the other branches, this one keeps the requested type rather than a fixed one.
      result.addAll(
          TermFactory.createTermsFromList(
              type,
              Stream.concat(
                      state.patternValues.stream()
                          .filter(Objects::nonNull)
                          .map(PatternNode::toRegexString),
                      state.stringValues.stream()
                          .filter(s -> !"<set-?>".equals(s)))
                  .distinct()
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == int.class || concreteType == Integer.class) {
      // int and Integer share the INT type, so a boxed request still gets primitive-typed terms.
      result.addAll(
          TermFactory.createTermsFromList(
              ModelAttributeNames.INT,
              state.intValues.stream()
                  .filter(Objects::nonNull)
                  .distinct()
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == short.class || concreteType == Short.class) {
      // distinct runs before shortValue, which keeps the low 16 bits: 70000 becomes 4464, and 1
      // and 65537 both become 1.
      result.addAll(
          TermFactory.createTermsFromList(
              ModelAttributeNames.SHORT,
              state.intValues.stream()
                  .filter(Objects::nonNull)
                  .distinct()
                  .map(Integer::shortValue)
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == byte.class || concreteType == Byte.class) {
      // byteValue keeps the low 8 bits, so a recorded 200 becomes -56.
      result.addAll(
          TermFactory.createTermsFromList(
              ModelAttributeNames.BYTE,
              state.intValues.stream()
                  .filter(Objects::nonNull)
                  .distinct()
                  .map(Integer::byteValue)
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == long.class || concreteType == Long.class) {
      // Long candidates are widened from the recorded ints, so none falls outside the int range.
      result.addAll(
          TermFactory.createTermsFromList(
              ModelAttributeNames.LONG,
              state.intValues.stream()
                  .filter(Objects::nonNull)
                  .distinct()
                  .map(Integer::longValue)
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == char.class || concreteType == Character.class) {
      result.addAll(
          TermFactory.createTermsFromList(
              ModelAttributeNames.CHAR,
              state.intValues.stream()
                  .filter(Objects::nonNull)
                  .distinct()
                  .map(integer -> (char) integer.intValue())
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == float.class || concreteType == Float.class) {
      // Floats and doubles come from their own recorded lists, not from the int values.
      result.addAll(
          TermFactory.createTermsFromList(
              ModelAttributeNames.FLOAT,
              state.floatValues.stream()
                  .filter(Objects::nonNull)
                  .distinct()
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == double.class || concreteType == Double.class) {
      result.addAll(
          TermFactory.createTermsFromList(
              ModelAttributeNames.DOUBLE,
              state.doubleValues.stream()
                  .filter(Objects::nonNull)
                  .distinct()
                  .collect(Collectors.toList()),
              maxDepth,
              this,
              candidateBuilder));
    } else if (concreteType == boolean.class || concreteType == Boolean.class) {
      // booleans are not taken from recorded values
    }

    // A null candidate is considered only when the context is not yet resolved.
    if (!context.isResolved()) {
      // Primitives cannot hold null, and without a recorded null test there is no reason to offer
      // one.
      if (concreteType.isPrimitive() || !state.nullTestFound) {
        // do nothing
      } else {
        // No null is offered for collections and maps annotated as JPA entities or tables.
        boolean isLikelyEntitySimpleAndSafe = false;
        // Annotation names are scanned only when present and the type is a Collection or Map
        // subtype; any other type skips straight to adding null.
        if (context.getNames() != null
            && (Collection.class.isAssignableFrom(concreteType)
                || Map.class.isAssignableFrom(concreteType))) {
          for (String annotation : context.getNames()) {
            // Prefix matching also catches annotations written with arguments, such as a Table
            // annotation with a name.
            if (annotation.startsWith("@javax.persistence.Table")
                || annotation.startsWith("@javax.persistence.Entity")
                || annotation.startsWith("@jakarta.persistence.Table")
                || annotation.startsWith("@jakarta.persistence.Entity")) {
              isLikelyEntitySimpleAndSafe = true;
              break;
            }
          }
        }
        if (!isLikelyEntitySimpleAndSafe) {
          // A one-element array holding null yields one null term of the requested type.
          result.addAll(
              TermFactory.createTerms(type, new Object[] {null}, maxDepth, this, candidateBuilder));
        }
      }
    }
    // May be empty, for example for a boolean request with no null candidate.
    return result;
  }
}
