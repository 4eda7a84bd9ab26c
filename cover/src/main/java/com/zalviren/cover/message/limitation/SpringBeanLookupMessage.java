/*
 * Reports that a Spring context could not be built because named beans were missing, and keeps
 * both the whole class source that was used and the missing bean names. The fallback text puts the
 * list, in its toString form, on the first line and the class source after a line break.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A limitation message for missing Spring beans. */
public class SpringBeanLookupMessage extends LimitationMessage
    implements ShouldBeRefactorableRequiresRefinement {

  /** Whole class file that was used by the method under test. */
  public final @AllowedString String classContents;
  /** List of bean names that weren't found. */
  public final List<String> missingBeans;

  /**
   * The list is stored as given rather than copied, so later changes the caller makes to it show
   * up in the message.
   */
  public SpringBeanLookupMessage(
      @JsonProperty("classContents") String classContents,
      @JsonProperty("missingBeans") List<String> missingBeans) {
    this.classContents = classContents;
    this.missingBeans = missingBeans;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // With beans [a, b] and source "class MyClass {}" this yields "...missing beans [a, b] using",
    // with the source on the next line; an empty list prints as [].
    return "Failed to create Spring context due to missing beans "
        + missingBeans
        + " using\n"
        + classContents;
  }

  /**
   * The first sample uses this class's name and its superclass's name as bean names; the second
   * covers the empty-list case.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with named beans",
            new SpringBeanLookupMessage(
                "class MyClass {}",
                Arrays.asList(
                    SpringBeanLookupMessage.class.getName(),
                    SpringBeanLookupMessage.class.getSuperclass().getName())))
        .addSample(
            "Sample with no named beans",
            new SpringBeanLookupMessage("class MyClass {}", Collections.emptyList()))
        .build();
  }
}
