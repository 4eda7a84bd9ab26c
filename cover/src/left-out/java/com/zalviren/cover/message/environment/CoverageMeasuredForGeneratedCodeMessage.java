/*
 * Environment message naming generated classes whose coverage was measured. It carries at most ten
 * names plus a flag saying whether more were dropped.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.stream.ReflectCollectors;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class CoverageMeasuredForGeneratedCodeMessage extends EnvironmentMessage
    implements NotRefactorable {

  private static final int LIMIT = 10;

  public final Set<ClassName> classNames;
  public final boolean more;

  public CoverageMeasuredForGeneratedCodeMessage(Set<ClassName> classNames) {
    // Keeps the first ten names in the set's iteration order. Example: 19 names keep ten and set
    // more to true; exactly ten names keep all and set more to false.
    this(classNames.stream().limit(LIMIT).collect(ReflectCollectors.toSet()), classNames.size() > LIMIT);
  }

  /**
   * Used when reading JSON; it takes the already truncated set and flag as they stand, without
   * applying the limit again.
   */
  @JsonCreator
  public CoverageMeasuredForGeneratedCodeMessage(
      @JsonProperty("classNames") Set<ClassName> classNames, @JsonProperty("more") boolean more) {
    this.classNames = classNames;
    this.more = more;
  }

  /**
   * The third sample builds names from range(1, 20), which excludes 20, so its 19 names exercise
   * the truncated case.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with no class names",
            new CoverageMeasuredForGeneratedCodeMessage(Collections.emptySet()))
        .addSample(
            "Sample with class names",
            new CoverageMeasuredForGeneratedCodeMessage(
                Stream.of(
                        ClassName.of("com.example", "MyGrpcClass"),
                        ClassName.of("com.example", "MyLombokClass"),
                        ClassName.of("com.example", "MyProtobufClass"))
                    .collect(ReflectCollectors.toSet())))
        .addSample(
            "Sample with too many class names",
            new CoverageMeasuredForGeneratedCodeMessage(
                IntStream.range(1, 20)
                    .mapToObj(i -> ClassName.of("com.example", "ItemInLongList" + i))
                    .collect(ReflectCollectors.toSet())))
        .build();
  }
}
