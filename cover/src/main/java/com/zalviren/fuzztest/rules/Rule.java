package com.zalviren.fuzztest.rules;

import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.tir.ModelFragment;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.nio.file.Path;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * Top level object capable of converting a context (for example a class or method) into an instance
 * model fragment.
 */
public abstract class Rule {
  protected final ClassLoaderTypes classLoaderProvider;
  protected final Predicate<ContextView> matcher;
  /**
   * Null for builtin rules, which have no rule file.
   */
  @Nullable protected final Path sourcePath;
  protected final String ruleName;

  /**
   * @param classLoaderProvider Class loader source.
   * @param matcher Predicate matching when rule can be applied.
   * @param sourcePath Path of rule file, or {@code null} for builtin rules.
   * @param ruleName Name of rule for rule reporting.
   */
  protected Rule(
      ClassLoaderTypes classLoaderProvider,
      Predicate<ContextView> matcher,
      @Nullable Path sourcePath,
      String ruleName) {
    this.classLoaderProvider = classLoaderProvider;
    this.matcher = matcher;
    this.sourcePath = sourcePath;
    this.ruleName = ruleName;
  }

  /** Specifies if the rule is applicable for a given type. */
  protected abstract boolean supportsType(TypeFactory clazz);

  /** Specifies if the rule is applicable for a given context. */
  public boolean matches(ContextView context, Path sourceHint) {
    // The source hint is ignored here, so the matcher alone decides applicability; subclasses may
    // override to use it.
    return matcher.test(context);
  }

  /** Generates a model fragment for the given type and context. */
  protected abstract ModelFragment generate(ReferenceType type, ContextView context);

  /** Specifies the order in which to evaluate rules. */
  protected int getOrder() {
    // Rules that do not override this share order 0.
    return 0;
  }
}
