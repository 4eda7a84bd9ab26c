/*
 * Limitation message listing fields whose side effects could not be observed. Among the classes
 * here, it is the only one that overrides getRefactorings, which proposes adding getters for those
 * same fields.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.FieldIdentifier;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.AddGetterPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Records fields whose side effects could not be observed. Suggests adding getters for those
 * fields as a refactoring.
 */
public class MissingObserverMessage extends LimitationMessage {

  /**
   * This same list object is later passed on to the getter refactoring primitive.
   */
  public final List<FieldIdentifier> fields;

  @JsonCreator
  public MissingObserverMessage(@JsonProperty("fields") List<FieldIdentifier> fields) {
    this.fields = fields;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // The list is printed through its toString, so the empty sample gives "Missing observers for
    // []".
    return "Missing observers for " + fields;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
      .addSample(
        "Sample with named fields",
        new MissingObserverMessage(
          Arrays.asList(
            new FieldIdentifier("com.example.Class", "foo"),
            new FieldIdentifier("com.example.Class", "bar"),
            new FieldIdentifier("com.example.Silly", "foo"))))
      .addSample("Sample with no named fields", new MissingObserverMessage(Collections.emptyList()))
      .build();
  }

  /**
   * One primitive covers all the listed fields. Because it receives the list itself, an empty list
   * still yields a single primitive.
   */
  @Override
  public List<RefactoringPrimitive> getRefactorings() {
    return Collections.singletonList(new AddGetterPrimitive(fields));
  }
}
