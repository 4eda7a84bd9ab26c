/*
 * Supplies values for java.util.Date and nine java.time classes by mapping each supported type to
 * a factory that writes the expression creating it. supportsType and generate share the factories
 * map: a type is supported exactly when it was registered, and generate looks up that type's
 * factory, runs it against a fresh builder and wraps the result. Date is built through a
 * constructor, and each java.time type through a static now call, so its value comes from the
 * clock when the generated test runs.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.ModelFragment;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.cover.commons.reflect.MemberSignature;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.ExpressionBuilder;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.cover.provider.context.ContextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A {@link Rule} for generating values of time-related classes.
 */
public final class TimeValueRule extends Rule {
  /**
   * Insertion-ordered, so the unsupported-type error lists types in registration order.
   */
  private final Map<TypeFactory, Function<TestWriter, ValueExpression>> factories =
    new LinkedHashMap<>();

  /**
   * Constructs a new TimeValueRule object.
   *
   * @param classLoaderProvider The class load provider
   */
  public TimeValueRule(ClassLoaderTypes classLoaderProvider) {
    // Every factory is registered here, so the set of supported types is fixed once construction
    // finishes.
    super(classLoaderProvider, ContextPredicates.anyContext(), null, "code");
    registerFactory(Date.class, this::createDate);
    registerFactory(Instant.class, this::createInstant);
    registerFactory(LocalDate.class, this::createLocalDate);
    registerFactory(LocalDateTime.class, this::createLocalDateTime);
    registerFactory(LocalTime.class, this::createLocalTime);
    registerFactory(OffsetDateTime.class, this::createOffsetDateTime);
    registerFactory(OffsetTime.class, this::createOffsetTime);
    registerFactory(Year.class, this::createYear);
    registerFactory(YearMonth.class, this::createYearMonth);
    registerFactory(ZonedDateTime.class, this::createZonedDateTime);
  }

  private void registerFactory(
    Class<?> type, Function<TestWriter, ValueExpression> factory
  ) {
    // Keys are TypeFactory views of the classes; registering the same class twice would replace
    // the earlier factory.
    factories.put(TypeFactory.of(type), factory);
  }

  /**
   * Whether this rule supports the given type.
   *
   * @param type The type we want to generate
   * @return true if it supports the type, else false
   */
  @Override
  protected final boolean supportsType(final TypeFactory type) {
    // Exact key match: a type counts only if it equals one of the registered keys.
    return factories.containsKey(type);
  }

  /**
   * Generates a Java expression for the given type when it is supported.
   *
   * @param type the type for which to generate an expression
   * @param context Context for generation. Ignored.
   * @return the generated Expression for the given type
   * @throws IllegalArgumentException when an unsupported type is given
   */
  @Override
  protected final ModelFragment generate(
    final ReferenceType type,
    ContextView context
  ) {
    Function<TestWriter, ValueExpression> factory = factories.get(type);
    // Reached when generate is called for a type that equals no key, for example without a prior
    // supportsType check.
    if (factory == null) {
      throw new IllegalArgumentException(
        "Type " + type + " should be one of " + factories.keySet());
    }
    // A new builder for each call, so nothing built for one value carries into the next; the
    // builder is also the TestWriter the factory writes into.
    ExpressionBuilder builder = ExpressionBuilder.create(classLoaderProvider);
    // build turns the factory's expression into the fragment returned to the caller.
    return builder.build(factory.apply(builder));
  }

  private ValueExpression createDate(TestWriter builder) {
    // Resolves the Date constructor named by MemberSignature through the class loader model and
    // writes a new-object expression with no arguments.
    MemberSignature constructor =
      MemberSignature.of(Date.class, "<init>");
    return builder.newObject(
      ExecutableInvocation.of(
        classLoaderProvider.getConstructorInfo(
          classLoaderProvider.getClassInfo(constructor.owner),
          constructor.descriptor,
          Collections.emptyList()
        )
      )
    );
  }

  private ValueExpression createInstant(TestWriter builder) {
    // Owner, name and descriptor all come from MemberSignature; the class is looked up first, then
    // the method within it.
    MemberSignature method =
      MemberSignature.of(Instant.class, "now");
    // A static call with no receiver; each run of the generated test evaluates it anew.
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createLocalDate(TestWriter builder) {
    // Same lookup pattern as createInstant, with LocalDate as the owner.
    MemberSignature method = MemberSignature
      .of(LocalDate.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createLocalDateTime(TestWriter builder) {
    // LocalDateTime resolves the same way; only the owner class differs.
    MemberSignature method = MemberSignature
      .of(LocalDateTime.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createLocalTime(TestWriter builder) {
    // LocalTime: the value reflects the time of day at which the test runs.
    MemberSignature method = MemberSignature
      .of(LocalTime.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createOffsetDateTime(TestWriter builder) {
    // OffsetDateTime: resolved like the others, by owner, name and descriptor.
    MemberSignature method = MemberSignature
      .of(OffsetDateTime.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createOffsetTime(TestWriter builder) {
    // OffsetTime follows the same static-call pattern.
    MemberSignature method = MemberSignature
      .of(OffsetTime.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createYear(TestWriter builder) {
    // Year: the generated value changes only when the calendar year changes.
    MemberSignature method = MemberSignature
      .of(Year.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createYearMonth(TestWriter builder) {
    // YearMonth: resolved and written like the other static factories.
    MemberSignature method = MemberSignature
      .of(YearMonth.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }

  private ValueExpression createZonedDateTime(TestWriter builder) {
    // ZonedDateTime, the last registered type, built the same way.
    MemberSignature method = MemberSignature
      .of(ZonedDateTime.class, "now");
    return builder.invokeStatic(ExecutableInvocation.of(
      classLoaderProvider.getMethodInfo(
        classLoaderProvider.getClassInfo(method.owner),
        method.name,
        method.descriptor,
        Collections.emptyList()
      )
    ));
  }
}
