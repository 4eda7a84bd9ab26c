package com.zalviren.advice;

import com.zalviren.cover.commons.reflect.ClassName;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Represents information any advice makes available.
 * <br/>
 * This includes the classes that have decisions for mocking.
 */
public class TestingAdviceInformation {
  /**
   * The mocking decisions for the methods called on instances of the classes.
   */
  public final Map<ClassName, MockingDecision> mocks;

  /**
   * The mocking decisions for the methods called on static scopes of the classes.
   */
  public final Map<ClassName, MockingDecision> mockStatics;

  /**
   * The mocking decisions for the methods called on constructing the instances of the classes.
   */
  public final Map<ClassName, MockingDecision> mockConstructions;

  /**
   * No advice. Not necessarily telling us to test or not test.
   */
  public static final TestingAdviceInformation NONE = new TestingAdviceInformation();

  /**
   * A builder of the information that an advice provides.
   */
  public static final class Builder {
    public final Map<ClassName, MockingDecision> mocks;
    public final Map<ClassName, MockingDecision> mockStatics;
    public final Map<ClassName, MockingDecision> mockConstructions;

    /**
     * Create an empty new builder. Note the builder is mutable, so should
     * not be used or shared across multiple threads without external
     * synchronization.
     */
    public Builder() {
      mocks = new LinkedHashMap<>();
      mockStatics = new LinkedHashMap<>();
      mockConstructions = new LinkedHashMap<>();
    }

    /**
     * Simpler method for configuring the builder if a sub-chain is required
     * e.g. in a stream.
     *
     * @param configModifier Used to configure the builder.
     * @return The builder, for chaining calls.
     */
    public final Builder configure(Consumer<Builder> configModifier) {
      configModifier.accept(this);
      return this;
    }

    /**
     * Create a new {@code TestingAdviceInformation} from this builder.
     *
     * @return The advice information built by the given builder.
     */
    public final TestingAdviceInformation build() {
      return new TestingAdviceInformation(this);
    }
  }

  /**
   * Create a new instance.
   *
   * @param builder Contains all the information the builder wants the advice to contain.
   */
  private TestingAdviceInformation(Builder builder) {
    // The maps are read-only views of the builder's maps, so further changes to that builder show
    // through in this instance. Use a builder for one build only.
    mockStatics = Collections.unmodifiableMap(builder.mockStatics);
    mockConstructions = Collections.unmodifiableMap(builder.mockConstructions);
    mocks = Collections.unmodifiableMap(builder.mocks);
  }

  /**
   * Constructor only for {@code NONE}. It exists with a different signature so that
   * the only way to construct a TestingAdviceInformation is through a Builder.
   */
  private TestingAdviceInformation() {
    mocks = Collections.emptyMap();
    mockStatics = Collections.emptyMap();
    mockConstructions = Collections.emptyMap();
  }

  /**
   * Merge any information from the given info with the information in this
   * instance to generate a new instance.
   *
   * @param newInfo Information to be applied after the information in the
   *                current instance, which may override some of the decisions.
   * @return The merged information.
   */
  public final TestingAdviceInformation merge(TestingAdviceInformation newInfo) {
    // Equality compares map contents, so any instance whose three maps are empty counts as NONE
    // here. The returned object may be the argument itself.
    if (NONE.equals(this)) {
      return newInfo;
    } else {
      if (NONE.equals(newInfo) || this.equals(newInfo)) {
        return this;
      }
    }

    final Builder builder = new Builder();

    // newInfo is put second, so its decision replaces this one for the same class. For example,
    // {A=ALLOWED} merged with {A=FORBIDDEN, B=REQUIRED} gives {A=FORBIDDEN, B=REQUIRED}, with A
    // still first.
    builder.mocks.putAll(mocks);
    builder.mocks.putAll(newInfo.mocks);

    builder.mockStatics.putAll(mockStatics);
    builder.mockStatics.putAll(newInfo.mockStatics);

    builder.mockConstructions.putAll(mockConstructions);
    builder.mockConstructions.putAll(newInfo.mockConstructions);

    return builder.build();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means an instance of a subclass never equals an instance of this
    // class. Map equality ignores insertion order.
    if (o == null || getClass() != o.getClass()) return false;
    TestingAdviceInformation that = (TestingAdviceInformation) o;
    return Objects.equals(mocks, that.mocks) &&
        Objects.equals(mockStatics, that.mockStatics) &&
        Objects.equals(mockConstructions, that.mockConstructions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mocks, mockStatics, mockConstructions);
  }

  @Override
  public String toString() {
    return "TestingAdviceInformation{" +
        "mock=" + mocks +
        ", mockStatic=" + mockStatics +
        ", mockConstruction=" + mockConstructions +
        '}';
  }
}
