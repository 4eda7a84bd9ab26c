package com.zalviren.cover.ris.trace;

import com.zalviren.cover.ris.lookup.ExecutableLookup;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A bean recorded in a trace, with its scope, context and dependencies.
 */
public class Bean {
  /** Bean kind */
  public enum Scope {
    SINGLETON,
    PROTOTYPE,
    REQUEST,
    SESSION,
    APPLICATION,
    WEBSOCKET,
  }
  /** Bean name. */
  public final String name;
  /** Bean type and additional qualifiers. */
  public final String qualifier;
  /** Bean instance scope. */
  public final Scope scope;
  /** Bean instance. */
  public final TraceElement bean;
  /** In case the bean instance was modified for aspect-oriented programming. */
  @Nullable public final TraceElement aopTarget;
  /** Source of the bean. */
  @Nullable public final TraceElement source;
  /** Application context to which this bean belongs. */
  public final TraceElement context;

  /** The referenced beans required to construct the bean instance. */
  public final TraceElement[] dependencies;

  /** Constructor to obtain information regarding Bean */
  public Bean(
      String name,
      String qualifier,
      Scope scope,
      TraceElement bean,
      @Nullable TraceElement aopTarget,
      @Nullable TraceElement source,
      TraceElement context,
      TraceElement[] dependencies) {
    // bean, context and any source must not be isNoCaller elements. aopTarget and dependencies are
    // not checked.
    assert source == null || !source.isNoCaller() : "Expected source.isNull to be false";
    assert !bean.isNoCaller() : "Expected bean.isNull to be false";
    assert !context.isNoCaller() : "Expected context.isNull to be false";

    this.name = name;
    this.scope = scope;
    this.bean = bean;
    this.aopTarget = aopTarget;
    this.qualifier = qualifier;
    this.source = source;
    this.context = context;
    this.dependencies = dependencies;
  }

  /**
   * Copy with replaced dependencies. Other fields are shared, and the constructor's assertions run
   * again.
   */
  Bean(Bean original, TraceElement[] newDependencies) {
    this(
        original.name,
        original.qualifier,
        original.scope,
        original.bean,
        original.aopTarget,
        original.source,
        original.context,
        newDependencies);
  }

  /** Bean visualized with name, scope and dependencies */
  @Override
  public String toString() {
    // source prints through its own toString, or "null" via String.format. aopTarget prints
    // through its description.
    String deps = ExecutableLookup.describeTypes(dependencies);
    return String.format(
        "Bean: name='%s' scope='%s', bean='%s', aoptarget='%s', source='%s', context='%s', deps={%s}",
        name,
        scope,
        bean.getDescription(),
        aopTarget != null ? aopTarget.getDescription() : "null",
        source,
        context.getDescription(),
        deps);
  }

  /**
   * @param obj Bean to compare with
   * @return value of the bean comparision between 'this' and 'obj'
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Bean)) {
      return false;
    }
    Bean otherBean = (Bean) obj;
    // Compares bean and context by reference, so equal beans must share the same element
    // instances.
    boolean res = this.bean == otherBean.bean && this.context == otherBean.context;
    // Same object and context.
    if (res) {
      // With assertions on, a match with a differing name, aopTarget, scope or source fails.
      // qualifier and dependencies may differ.
      assert this.name.equals(otherBean.name) : "Two equal beans must have the same name";
      assert Objects.equals(this.aopTarget, otherBean.aopTarget)
          : "Two equal beans must have the same aoptarget";
      assert this.scope.equals(otherBean.scope) : "Two equal beans must have the same scope";
      assert Objects.equals(this.source, otherBean.source)
          : "Two equal beans must have the same source";
    }
    return res;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares.
    return Objects.hash(bean, context);
  }
}
