/*
 * Holds the settings for one value to be provided: its type term, the call, field or parameter it
 * is for, the test case, and flags such as avoiding null or using builders. Instances come only
 * from Builder, either fresh through the two static builder methods or as a copy through
 * increaseDepth. withDepth and withCallTrace use increaseDepth(0) to derive changed copies and
 * leave this context as it is. Most fields are fixed at construction, but decrementDepth lowers
 * maxConstructionDepth in place. Some view methods return fields under other names: isResolved,
 * getNames and getValue return avoidNull, classAnnotations and parameterDetails.
 */
package com.zalviren.cover.provider;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.provider.context.ContextMarker;
import com.zalviren.cover.provider.context.ContextTag;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.cover.provider.context.TypeTermHolder;
import com.zalviren.cover.provider.methodname.MutTypeNameHolder;
import com.zalviren.cover.provider.mutclass.MutClassFlag;
import com.zalviren.cover.provider.naming.AnnotationMarker;
import com.zalviren.cover.provider.naming.ParameterNameHolder;
import com.zalviren.cover.provider.pathvar.PathVariableHolder;
import com.zalviren.cover.spi.resolution.ResolutionResult;
import com.zalviren.cover.provider.source.ProviderSource;
import com.zalviren.cover.spi.Labelled;
import com.zalviren.cover.spi.Marker;
import com.zalviren.cover.spi.Valued;
import com.zalviren.cover.provider.testbase.TestBaseClassHolder;
import com.zalviren.tir.InvocationResult;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.terms.model.TypeTerm;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Several implemented interfaces declare the same getter, such as getParameterName in ContextView,
 * ParameterNameHolder and PathVariableHolder, and getMethodIdentifier in ContextView and
 * ProviderSource; one method here serves all of them.
 */
public class ProviderContext
    implements ProviderSource, ContextMarker, ContextView, TypeTermHolder, ContextTag,
        ExecutionContext, AnnotationMarker, ParameterNameHolder, TestBaseClassHolder,
        MutClassFlag, ScopedContext, MutTypeNameHolder, PathVariableHolder, Labelled, Valued,
        Marker, ResolutionResult, ResultContext, ParameterSpec {

  private final boolean avoidNull;
  @Nullable private final List<String> classAnnotations;
  /**
   * Builder defaults these to 0 and 1; on an existing context, withDepth is the way to get a copy
   * with another index.
   */
  private final int distinctObjectIndex, distinctObjectMaxPeriod;
  @Nullable private final String fieldName;
  private final boolean generatedValueIgnored;
  private boolean harnessCompatibilityEnabled;
  private final boolean isMutClass;
  /**
   * Not final, because decrementDepth lowers it on this instance, so every holder of this context
   * sees the new value.
   */
  private int maxConstructionDepth;
  @Nullable private final MethodIdentifier methodIdentifier;
  private final TypeTerm mutTypeTerm;
  /**
   * Copies made through increaseDepth share this list by reference unless it is replaced with
   * setObjectCreatorCallTrace, which copies it; withCallTrace never modifies it.
   */
  private List<Executable> objectCreatorCallTrace;
  @Nullable private final Object parameterDetails;
  @Nullable private final String parameterName;
  @Nullable private final String pathVariableRegex;
  @Nullable private final ClassName testBaseClassName;
  @Nullable private final InvocationResult testCase;
  private boolean useBuilders;
  @Nullable private final ExecutableInvocation invocation;
  @Nullable private final ProviderContext parent;

  /**
   * Private, so instances come only from Builder.build; every argument is stored as given, with no
   * copying or null checks.
   */
  private ProviderContext(
      final boolean avoidNull,
      @Nullable final List<String> classAnnotations,
      final int distinctObjectIndex,
      final int distinctObjectMaxPeriod,
      @Nullable final String fieldName,
      final boolean generatedValueIgnored,
      final boolean harnessCompatibilityEnabled,
      final boolean isMutClass,
      final int maxConstructionDepth,
      @Nullable final MethodIdentifier methodIdentifier,
      final TypeTerm mutTypeTerm,
      final List<Executable> objectCreatorCallTrace,
      @Nullable final Object parameterDetails,
      @Nullable final String parameterName,
      @Nullable final String pathVariableRegex,
      @Nullable final ClassName testBaseClassName,
      @Nullable final InvocationResult testCase,
      final boolean useBuilders,
      @Nullable final ExecutableInvocation invocation,
      @Nullable final ProviderContext parent) {
    this.avoidNull = avoidNull;
    this.classAnnotations = classAnnotations;
    this.distinctObjectIndex = distinctObjectIndex;
    this.distinctObjectMaxPeriod = distinctObjectMaxPeriod;
    this.fieldName = fieldName;
    this.generatedValueIgnored = generatedValueIgnored;
    this.harnessCompatibilityEnabled = harnessCompatibilityEnabled;
    this.isMutClass = isMutClass;
    this.maxConstructionDepth = maxConstructionDepth;
    this.methodIdentifier = methodIdentifier;
    this.mutTypeTerm = mutTypeTerm;
    this.objectCreatorCallTrace = objectCreatorCallTrace;
    this.parameterDetails = parameterDetails;
    this.parameterName = parameterName;
    this.pathVariableRegex = pathVariableRegex;
    this.testBaseClassName = testBaseClassName;
    this.testCase = testCase;
    this.useBuilders = useBuilders;
    this.invocation = invocation;
    this.parent = parent;
  }

  /**
   * Create a builder for a provider context.
   *
   * @param maxConstructionDepth the max construction depth
   * @param mutTypeTerm the type term of the value
   */
  public static <T> Builder<T> builder(
      final int maxConstructionDepth, final TypeTerm mutTypeTerm) {
    // All other settings start at the Builder field defaults, and invocation and parent stay null.
    return new Builder<>(maxConstructionDepth, mutTypeTerm);
  }

  /**
   * Create a builder for the context of a value that the given call needs, as an argument or as
   * its receiver.
   *
   * @param maxConstructionDepth the max construction depth
   * @param invocation the call the value is provided for
   */
  public static <T> Builder<T> builder(
      final int maxConstructionDepth, final ExecutableInvocation invocation) {
    // The value's type term is the invocation's declaring type. The field is assigned directly
    // because Builder has no setter for invocation.
    final Builder<T> builder = new Builder<>(maxConstructionDepth, invocation.getDeclaringType());
    builder.invocation = invocation;
    return builder;
  }

  /** Builder copying this context, with the max construction depth increased by the given amount. */
  @Override
  public final <T> Builder<T> increaseDepth(final int depth) {
    // Every field passes through unchanged except the depth, so increaseDepth(0) gives a plain
    // copy. For example, a context at depth 5 with increaseDepth(2) yields a builder whose
    // contexts start at 7.
    return new Builder<>(
        avoidNull,
        classAnnotations,
        distinctObjectIndex,
        distinctObjectMaxPeriod,
        fieldName,
        generatedValueIgnored,
        harnessCompatibilityEnabled,
        isMutClass,
        maxConstructionDepth + depth,
        methodIdentifier,
        mutTypeTerm,
        objectCreatorCallTrace,
        parameterDetails,
        parameterName,
        pathVariableRegex,
        testBaseClassName,
        testCase,
        useBuilders,
        invocation,
        parent);
  }

  /** Whether null values are avoided. */
  @Override
  public final boolean isResolved() {
    // Returns the avoidNull flag set through Builder.setAvoidNull; no other state affects the
    // result.
    return avoidNull;
  }

  @Override
  @Nullable
  public final List<String> getNames() {
    // Returns the annotation strings stored by Builder.setClassAnnotations, or null if that setter
    // was never called.
    return classAnnotations;
  }

  @Override
  public final TypeTerm getMutType() {
    // Returns the same field as getMutTypeTerm.
    return mutTypeTerm;
  }

  @Override
  public final int getDistinctObjectIndex() {
    return distinctObjectIndex;
  }

  /** Copy of this context with the given distinct object index. */
  @Override
  public final ParameterSpec withDepth(final int depth) {
    // The argument becomes the distinct object index, not the construction depth, and the result
    // is a new context. The cast holds because build always creates a ProviderContext, which
    // implements ParameterSpec.
    return (ParameterSpec) increaseDepth(0).setDistinctObjectIndex(depth).build();
  }

  @Override
  public final int getDistinctObjectMaxPeriod() {
    return distinctObjectMaxPeriod;
  }

  @Override
  @Nullable
  public final String getFieldName() {
    return fieldName;
  }

  @Override
  public final boolean isHarnessCompatibilityEnabled() {
    return harnessCompatibilityEnabled;
  }

  @Override
  public final int getMaxConstructionDepth() {
    return maxConstructionDepth;
  }

  @Override
  public final boolean isGeneratedValueIgnored() {
    return generatedValueIgnored;
  }

  @Override
  public final int decrementDepth() {
    // For example, a context at depth 3 returns 2 and keeps 2. Copies built earlier through
    // increaseDepth hold their own int and are unaffected, and nothing here keeps the value from
    // going below zero.
    maxConstructionDepth--;
    return maxConstructionDepth;
  }

  @Override
  @Nullable
  public final MethodIdentifier getMethodIdentifier() {
    return methodIdentifier;
  }

  @Override
  public final boolean isMutClass() {
    return isMutClass;
  }

  @Nullable
  @Override
  public final TypeInfo getMutTypeInfo() {
    return mutTypeTerm.getTypeInfo();
  }

  @Override
  public final TypeTerm getMutTypeTerm() {
    return mutTypeTerm;
  }

  @Override
  public final List<Executable> getObjectCreatorCallTrace() {
    return objectCreatorCallTrace;
  }

  @Override
  public final boolean containsCallTrace(final Executable executable) {
    // Membership uses the executables' equals. With the builder's default empty trace, the result
    // is false for every argument.
    return objectCreatorCallTrace.contains(executable);
  }

  @Override
  public final ExecutionContext withCallTrace(final Executable executable) {
    // The list is copied first, so this context's trace stays as it was. For example, trace [A]
    // plus B gives a new context with [A, B], while this one keeps [A].
    final List<Executable> callTrace = new ArrayList<>(objectCreatorCallTrace);
    callTrace.add(executable);
    // setObjectCreatorCallTrace copies callTrace again, so the new context holds its own list.
    return (ExecutionContext) increaseDepth(0).setObjectCreatorCallTrace(callTrace).build();
  }

  @Override
  public final String getMutTypeName() {
    // The name comes from the type term's getType(), not from getMutTypeInfo().
    return mutTypeTerm.getType().getName();
  }

  @Override
  @Nullable
  public final Object getValue() {
    return parameterDetails;
  }

  @Override
  @Nullable
  public final String getParameterName() {
    return parameterName;
  }

  @Override
  @Nullable
  public final String getPathVariableRegex() {
    return pathVariableRegex;
  }

  @Override
  @Nullable
  public final ClassName getTestBaseClassName() {
    return testBaseClassName;
  }

  @Override
  @Nullable
  public final InvocationResult getTestCase() {
    return testCase;
  }

  @Override
  public final boolean isUseBuilders() {
    return useBuilders;
  }

  /** The call the value is provided for, if any. */
  @Nullable
  public final ExecutableInvocation getInvocation() {
    return invocation;
  }

  /** The context of the value whose construction needs this one, if any. */
  @Nullable
  public final ProviderContext getParent() {
    return parent;
  }

  @Override
  public String toString() {
    // Null references and false flags are left out, but fieldName is always printed, even as null.
    // testCase appears only as its identity hash code, and invocation and parent are not printed.
    return "ProviderContext{"
        + (avoidNull ? "avoidNull," : "")
        + (classAnnotations == null ? "" : ("classAnnotations=" + classAnnotations))
        + "distinctObjectIndex="
        + distinctObjectIndex
        + ", distinctObjectMaxPeriod="
        + distinctObjectMaxPeriod
        + ", fieldName='"
        + fieldName
        + '\''
        + (generatedValueIgnored ? ", generatedValueIgnored" : "")
        + (harnessCompatibilityEnabled ? ", harnessCompatibilityEnabled" : "")
        + (isMutClass ? ", isMutClass" : "")
        + ", maxConstructionDepth="
        + maxConstructionDepth
        + (methodIdentifier == null ? "" : (", methodIdentifier=" + methodIdentifier))
        + ", mutTypeTerm="
        + mutTypeTerm
        + (objectCreatorCallTrace == null
            ? ""
            : (", objectCreatorCallTrace=" + objectCreatorCallTrace))
        + (parameterDetails == null ? "" : (", parameterDetails=" + parameterDetails))
        + (parameterName == null ? "" : (", parameterName='" + parameterName + '\''))
        + (pathVariableRegex == null ? "" : (", pathVariableRegex='" + pathVariableRegex + '\''))
        + (testBaseClassName == null ? "" : (", testBaseClassName=" + testBaseClassName))
        + (useBuilders ? ", useBuilders" : "")
        + (testCase != null ? (", testCase=" + System.identityHashCode(testCase)) : "")
        + '}';
  }

  /**
   * Collects values and creates a new ProviderContext on each build. Contexts built from one
   * builder share its annotation and call trace lists by reference.
   */
  public static final class Builder<T> {
    private boolean avoidNull;
    @Nullable private List<String> classAnnotations;
    /**
     * The period default of 1 matches the positive value asserted in setDistinctObjectMaxPeriod.
     */
    private int distinctObjectIndex = 0;
    private int distinctObjectMaxPeriod = 1;
    @Nullable private String fieldName;
    private boolean generatedValueIgnored;
    private boolean harnessCompatibilityEnabled;
    private boolean isMutClass;
    /**
     * Final, so the depth is fixed when the builder is made; to change it, build a copy through
     * increaseDepth.
     */
    private final int maxConstructionDepth;
    @Nullable private MethodIdentifier methodIdentifier;
    private TypeTerm mutTypeTerm;
    /**
     * Starts as an immutable empty list; setObjectCreatorCallTrace replaces it with a mutable
     * copy.
     */
    private List<Executable> objectCreatorCallTrace = Collections.emptyList();
    @Nullable private Object parameterDetails;
    @Nullable private String parameterName;
    @Nullable private String pathVariableRegex;
    @Nullable private ClassName testBaseClassName;
    @Nullable private InvocationResult testCase;
    /**
     * Builders are used unless setUseBuilders(false) is called.
     */
    private boolean useBuilders = true;
    @Nullable private ExecutableInvocation invocation;
    @Nullable private ProviderContext parent;

    /**
     * Every other field keeps its declared default.
     */
    private Builder(final int maxConstructionDepth, final TypeTerm mutTypeTerm) {
      this.mutTypeTerm = mutTypeTerm;
      this.maxConstructionDepth = maxConstructionDepth;
    }

    /**
     * Used by increaseDepth. Every value is taken as given, so lists are shared with the source
     * context.
     */
    private Builder(
        final boolean avoidNull,
        @Nullable final List<String> classAnnotations,
        final int distinctObjectIndex,
        final int distinctObjectMaxPeriod,
        @Nullable final String fieldName,
        final boolean generatedValueIgnored,
        final boolean harnessCompatibilityEnabled,
        final boolean isMutClass,
        final int maxConstructionDepth,
        @Nullable final MethodIdentifier methodIdentifier,
        final TypeTerm mutTypeTerm,
        final List<Executable> objectCreatorCallTrace,
        @Nullable final Object parameterDetails,
        @Nullable final String parameterName,
        @Nullable final String pathVariableRegex,
        @Nullable final ClassName testBaseClassName,
        @Nullable final InvocationResult testCase,
        final boolean useBuilders,
        @Nullable final ExecutableInvocation invocation,
        @Nullable final ProviderContext parent) {
      this.avoidNull = avoidNull;
      this.classAnnotations = classAnnotations;
      this.distinctObjectIndex = distinctObjectIndex;
      this.distinctObjectMaxPeriod = distinctObjectMaxPeriod;
      this.fieldName = fieldName;
      this.generatedValueIgnored = generatedValueIgnored;
      this.harnessCompatibilityEnabled = harnessCompatibilityEnabled;
      this.isMutClass = isMutClass;
      this.maxConstructionDepth = maxConstructionDepth;
      this.methodIdentifier = methodIdentifier;
      this.mutTypeTerm = mutTypeTerm;
      this.objectCreatorCallTrace = objectCreatorCallTrace;
      this.parameterDetails = parameterDetails;
      this.parameterName = parameterName;
      this.pathVariableRegex = pathVariableRegex;
      this.testBaseClassName = testBaseClassName;
      this.testCase = testCase;
      this.useBuilders = useBuilders;
      this.invocation = invocation;
      this.parent = parent;
    }

    /** Set whether null values are avoided. */
    public final Builder<T> setAvoidNull(final boolean resolved) {
      this.avoidNull = resolved;
      return this;
    }

    /** Set the class annotations from the annotations of the given class. */
    public final Builder<T> setClassAnnotations(final Class<?> annotatedClass) {
      // Annotations are kept as their toString forms, in the order ClassUtils returns them. An
      // earlier value is replaced, not merged.
      classAnnotations =
          ClassUtils.getAnnotations(annotatedClass).stream()
              .map(Annotation::toString)
              .collect(Collectors.toList());
      return this;
    }

    /** Set index for pseudo random generation of distinct objects. */
    public final Builder<T> setDistinctObjectIndex(final int distinctObjectIndex) {
      assert distinctObjectMaxPeriod >= 0
          : "non-negative distinct object index expected, but got " + distinctObjectIndex;
      this.distinctObjectIndex = distinctObjectIndex;
      return this;
    }

    /** Set max period for pseudo random generation of distinct objects. */
    public final Builder<T> setDistinctObjectMaxPeriod(final int distinctObjectMaxPeriod) {
      // The check runs only when assertions are enabled; otherwise a zero or negative period is
      // stored as given.
      assert distinctObjectMaxPeriod > 0
          : "positive distinct object max period expected, but got " + distinctObjectMaxPeriod;
      this.distinctObjectMaxPeriod = distinctObjectMaxPeriod;
      return this;
    }

    /** Set the name of the field for which the value is prepared. */
    public final Builder<T> setFieldName(@Nullable final String fieldName) {
      this.fieldName = fieldName;
      return this;
    }

    /** Set whether the generated value is ignored. */
    public final Builder<T> setGeneratedValueIgnored(final boolean generatedValueIgnored) {
      this.generatedValueIgnored = generatedValueIgnored;
      return this;
    }

    public final Builder<T> setHarnessCompatibilityEnabled(
        final boolean harnessCompatibilityEnabled) {
      this.harnessCompatibilityEnabled = harnessCompatibilityEnabled;
      return this;
    }

    public final Builder<T> setMutClass(final boolean mutClass) {
      isMutClass = mutClass;
      return this;
    }

    public final Builder<T> setMethodIdentifier(
        @Nullable final MethodIdentifier methodIdentifier) {
      this.methodIdentifier = methodIdentifier;
      return this;
    }

    public final Builder<T> setObjectCreatorCallTrace(
        final List<Executable> objectCreatorCallTrace) {
      // Copies the argument, so later changes to the caller's list do not reach contexts built
      // from this builder.
      this.objectCreatorCallTrace = new ArrayList<>(objectCreatorCallTrace);
      return this;
    }

    /** Set the value details. */
    public final Builder<T> setParameterDetails(@Nullable final Object parameterDetails) {
      this.parameterDetails = parameterDetails;
      return this;
    }

    /** Set the name of the parameter for which the value is prepared. */
    public final Builder<T> setParameterName(@Nullable final String parameterName) {
      this.parameterName = parameterName;
      return this;
    }

    /** Set the path variable regex. */
    public final Builder<T> setPathVariableRegex(@Nullable final String pathVariableRegex) {
      this.pathVariableRegex = pathVariableRegex;
      return this;
    }

    /** Set the test base class name. */
    public final Builder<T> setTestBaseClassName(
        @Nullable final ClassName testBaseClassName) {
      this.testBaseClassName = testBaseClassName;
      return this;
    }

    /** Set the test case. */
    public final Builder<T> setTestCase(@Nullable final InvocationResult testCase) {
      this.testCase = testCase;
      return this;
    }

    /** Set whether builders are used. */
    public final Builder<T> setUseBuilders(final boolean useBuilders) {
      this.useBuilders = useBuilders;
      return this;
    }

    /** Set the context of the value whose construction needs this one. */
    public final Builder<T> setParent(@Nullable final ProviderContext parent) {
      this.parent = parent;
      return this;
    }

    /** Build an instance of Context. */
    public final T build() {
      // The cast is unchecked and T is whatever the caller asks for. A wrong T therefore fails
      // with ClassCastException where the caller uses the result, not here.
      @SuppressWarnings("unchecked")
      final T context =
          (T)
              new ProviderContext(
                  avoidNull,
                  classAnnotations,
                  distinctObjectIndex,
                  distinctObjectMaxPeriod,
                  fieldName,
                  generatedValueIgnored,
                  harnessCompatibilityEnabled,
                  isMutClass,
                  maxConstructionDepth,
                  methodIdentifier,
                  mutTypeTerm,
                  objectCreatorCallTrace,
                  parameterDetails,
                  parameterName,
                  pathVariableRegex,
                  testBaseClassName,
                  testCase,
                  useBuilders,
                  invocation,
                  parent);
      return context;
    }
  }

  /** The binary name of the class whose call this context provides for, if any. */
  @Nullable
  public final String getOwner() {
    // A context made with builder(int, TypeTerm) has no invocation and gives null; otherwise the
    // result is the name() of the invocation's owner.
    return invocation == null ? null : invocation.getOwner().name();
  }
}
