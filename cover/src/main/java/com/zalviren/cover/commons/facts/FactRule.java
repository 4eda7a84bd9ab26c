package com.zalviren.cover.commons.facts;

import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.rules.Rule;

/**
 * A rule of the environment checks, declared with a {@link Builder}: which facts it needs with a
 * value ({@code requires}, {@code consumes}), needs in error ({@code requiresFailed},
 * {@code requiresFailure}), needs set in any way ({@code uses}, {@code optionallyRequires},
 * {@code optionallyConsumes}), and sets ({@code produces}, {@code provides}). A subclass does its
 * work in one of {@link #check}, {@link #process}, {@link #detect}, {@link #evaluate} or
 * {@link #execute}: each of these hands on to the next, so the one a subclass overrides runs.
 */
public abstract class FactRule<Listener> extends Rule<Listener> {

  protected FactRule(Builder builder) {
    super(builder.linkage);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder description() {
    return new Builder();
  }

  @Override
  protected final void evaluateAction(Facts facts, Listener listener) {
    check(facts, listener);
  }

  protected void check(Facts facts, Listener listener) {
    process(facts, listener);
  }

  protected void process(Facts facts, Listener listener) {
    detect(facts, listener);
  }

  protected void detect(Facts facts, Object listener) {
    evaluate(facts, listener);
  }

  protected void evaluate(Facts facts, Object listener) {
    execute(facts, listener);
  }

  protected void execute(Facts facts, Object listener) {}

  /** The facts a rule needs and sets. */
  public static class Builder {
    private Linkage linkage = linkage();

    public Builder requires(Fact<?>... facts) {
      linkage = linkage.withRequiredFactsWithValue(facts);
      return this;
    }

    public Builder consumes(Fact<?>... facts) {
      return requires(facts);
    }

    public Builder requiresFailed(Fact<?>... facts) {
      linkage = linkage.withRequiredFactsWithError(facts);
      return this;
    }

    public Builder requiresFailure(Fact<?>... facts) {
      return requiresFailed(facts);
    }

    public Builder uses(Fact<?>... facts) {
      linkage = linkage.withRequiredFacts(facts);
      return this;
    }

    public Builder optionallyRequires(Fact<?>... facts) {
      return uses(facts);
    }

    public Builder optionallyConsumes(Fact<?>... facts) {
      return uses(facts);
    }

    public Builder produces(Fact<?>... facts) {
      linkage = linkage.withProvidedFacts(facts);
      return this;
    }

    public Builder provides(Fact<?>... facts) {
      return produces(facts);
    }
  }
}
