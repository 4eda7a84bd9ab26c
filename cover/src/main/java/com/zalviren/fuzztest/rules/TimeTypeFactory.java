/*
 * Rule that writes code producing a fixed value for common date and time types, all derived from
 * one reference time, midnight on 1970-01-01 in UTC. The constructor fills a map from each
 * supported type to a builder. Date and the java.time types are always registered; Joda types are
 * registered only when their class loads through the provider's class loader. supportsType is a
 * plain map lookup. generate runs the matching builder on a new CodeBlockWriter and builds the
 * block around the value it returns. Builders call one another, so most values form a chain
 * starting from LocalDate.of(1970, 1, 1).
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.provider.context.ContextView;
import com.zalviren.tir.CodeBlock;
import com.zalviren.tir.CodeBlockWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.access.FieldAccess;
import com.zalviren.tir.expr.Value;
import com.zalviren.tir.model.LoadedType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.code.types.TypeDescriptor;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * {@link Rule} to implement Time domain values factories.
 */
public final class TimeTypeFactory extends Rule {

    /**
     * Insertion order is kept, which fixes the order of types listed in generate's error message.
     * Registering the same type twice would replace the earlier builder.
     */
    private final Map<TypeFactory, Function<TestWriter, Value>> factories;
    /**
     * Builders read year, month, day, hour, minute, second and nanosecond from this value, so
     * changing it shifts those generated values together.
     */
    private final OffsetDateTime referenceTime;

    /**
     * The public constructor pins the reference time to 1970-01-01T00:00Z; the private one accepts
     * any time.
     */
    public TimeTypeFactory(ClassLoaderTypes classLoaders) {
        this(classLoaders, OffsetDateTime.of(
                LocalDate.of(1970, 1, 1),
                LocalTime.MIDNIGHT,
                ZoneOffset.UTC
        ));
    }

    private TimeTypeFactory(ClassLoaderTypes classLoaderProvider, OffsetDateTime referenceTime) {
        // Matches any context, has no source path and is named "code".
        super(classLoaderProvider, ContextPredicates.anyContext(), null, "code");
        this.factories = new LinkedHashMap<>();
        this.referenceTime = referenceTime;

        // Builders are method references and run only when generate is called, not during
        // registration.
        register(Date.class, this::buildDateFromInstant);
        register(Clock.class, this::buildClock);
        register(Instant.class, this::buildInstant);

        register(LocalDate.class, this::buildLocalDate);
        register(LocalDateTime.class, this::buildLocalDateTime);
        register(LocalTime.class, this::buildLocalTimeMidnight);

        register(OffsetDateTime.class, this::buildOffsetDateTime);
        register(OffsetTime.class, this::buildOffsetTime);

        register(Year.class, this::buildYear);
        register(YearMonth.class, this::buildYearMonth);

        register(ZonedDateTime.class, this::buildZonedDateTime);

        // Joda types are optional: each is looked up by name and skipped when the class is not
        // found.
        registerIfPresent("org.joda.time.Instant", this::buildJodaInstant);

        registerIfPresent("org.joda.time.DateMidnight", this::buildJodaDateMidnight);
        registerIfPresent("org.joda.time.DateTime", this::buildJodaDateTime);
        registerIfPresent("org.joda.time.LocalDate", this::buildJodaLocalDate);
        registerIfPresent("org.joda.time.LocalDateTime", this::buildJodaLocalDateTime);
        registerIfPresent("org.joda.time.LocalTime", this::buildJodaLocalTime);
        registerIfPresent("org.joda.time.MonthDay", this::buildJodaMonthDay);
        registerIfPresent("org.joda.time.MutableDateTime", this::buildJodaMutableDateTime);
        registerIfPresent("org.joda.time.YearMonth", this::buildJodaYearMonth);
    }

    private void registerIfPresent(String className, Function<TestWriter, Value> builder) {
        try {
            // The class is resolved through the provider's class loader, so Joda support depends
            // on what that loader can find. Only ClassNotFoundException is swallowed; other errors
            // propagate out of the constructor.
            register(
                    ReflectionUtils.getClassForName(className, classLoaderProvider.getClassLoader()),
                    builder
            );
        } catch (ClassNotFoundException e) {
            // the optional class is not available, so no factory is registered
        }
    }

    private void register(Class<?> type, Function<TestWriter, Value> builder) {
        // Keys are built with TypeFactory.of, so a candidate matches only if it equals one of
        // these keys.
        factories.put(TypeFactory.of(type), builder);
    }

    @Override
    protected final boolean supportsType(TypeFactory candidate) {
        // The match is an exact key lookup: a subclass or interface of a registered type is
        // supported only if it is registered itself.
        return factories.containsKey(candidate);
    }

    @Override
    protected final CodeBlock generate(final ReferenceType targetType, ContextView context) {
        Function<TestWriter, Value> builder;
        // An unregistered target fails fast, and the message lists every registered key in
        // registration order.
        if ((builder = factories.get(targetType)) == null) {
            throw new IllegalArgumentException("Type " + targetType + " should be one of " + factories.keySet());
        }

        // A new writer per call keeps the statements of separate generations apart.
        CodeBlockWriter writer = CodeBlockWriter.create(classLoaderProvider);
        // The builder may add several intermediate values to the writer; root is the outermost
        // one, for example the Date.from call when the target is Date.
        Value root = builder.apply(writer);
        ((TestWriter) writer).values().stream()
                .filter(item -> item instanceof CookieHandle)
                .forEach(Value::discard);

        // Built only after every CookieHandle among the writer's values has been discarded, with
        // root as the block's result.
        return writer.build(root);
    }

    /**
     * Emits Date.from(instant), where the instant comes from the full chain in buildInstant.
     */
    private Value buildDateFromInstant(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                Date.class,
                "from",
                new Class[]{Instant.class}
        );
        // Each java.time method is resolved by class, name and descriptor through the provider, so
        // the generated call refers to the class as that provider loads it.
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{buildInstant(writer)}
        );
    }

    /**
     * Emits Clock.fixed(instant, ZoneOffset.UTC). The clock always reports the reference instant,
     * so the generated code does not depend on the real current time.
     */
    private Value buildClock(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                Clock.class,
                "fixed",
                new Class[]{Instant.class, ZoneId.class}
        );
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{buildInstant(writer), buildUtcOffset(writer)}
        );
    }

    /**
     * Reads the ZoneOffset.UTC constant. It serves as the ZoneId argument for Clock.fixed and
     * atZone, and as the offset for OffsetDateTime and OffsetTime.
     */
    private static Value buildUtcOffset(TestWriter writer) {
        return writer.staticField(
                TypeFactory.rawOf(ZoneOffset.class),
                "UTC",
                true
        );
    }

    /**
     * toInstant is looked up on ChronoZonedDateTime, where it is declared, and called on the value
     * from buildZonedDateTime. For the default reference this gives the epoch instant.
     */
    private Value buildInstant(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                ChronoZonedDateTime.class,
                "toInstant",
                new Class[0]
        );
        return writer.invokeVirtual(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                buildZonedDateTime(writer),
                new Value[0]
        );
    }

    /**
     * Emits LocalDate.of(year, month, day) from the reference time, which is 1970, 1, 1 by
     * default; most other chains start here.
     */
    private Value buildLocalDate(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                LocalDate.class,
                "of",
                new Class[]{int.class, int.class, int.class}
        );
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.intLiteral(referenceTime.getMonthValue()),
                        writer.intLiteral(referenceTime.getDayOfMonth())
                }
        );
    }

    /**
     * Emits atStartOfDay() on a freshly built LocalDate, giving 1970-01-01T00:00. Only the
     * reference date is used; its hour and minute are ignored here.
     */
    private Value buildLocalDateTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                LocalDate.class,
                "atStartOfDay",
                new Class[0]
        );
        return writer.invokeVirtual(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                buildLocalDate(writer),
                new Value[0]
        );
    }

    /**
     * LocalTime.MIDNIGHT is a constant, so LocalTime and both offset types ignore the reference
     * time's time of day.
     */
    private Value buildLocalTimeMidnight(TestWriter writer) {
        return writer.staticField(
                TypeFactory.rawOf(LocalTime.class),
                "MIDNIGHT",
                true
        );
    }

    /**
     * Emits OffsetDateTime.of(localDate, MIDNIGHT, UTC). The time is always midnight and the
     * offset always UTC, whatever the reference time holds.
     */
    private Value buildOffsetDateTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                OffsetDateTime.class,
                "of",
                new Class[]{LocalDate.class, LocalTime.class, ZoneOffset.class}
        );
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{
                        buildLocalDate(writer),
                        buildLocalTimeMidnight(writer),
                        buildUtcOffset(writer)
                }
        );
    }

    /**
     * Emits OffsetTime.of(MIDNIGHT, UTC), which is 00:00Z.
     */
    private Value buildOffsetTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                OffsetTime.class,
                "of",
                new Class[]{LocalTime.class, ZoneOffset.class}
        );
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{
                        buildLocalTimeMidnight(writer),
                        buildUtcOffset(writer)
                }
        );
    }

    /**
     * Emits Year.of with the reference year, 1970 by default.
     */
    private Value buildYear(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                Year.class,
                "of",
                new Class[]{int.class}
        );
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{writer.intLiteral(referenceTime.getYear())}
        );
    }

    /**
     * Selects the (int, Month) overload of YearMonth.of, so the month is passed as a Month enum
     * constant, JANUARY by default, rather than as an int.
     */
    private Value buildYearMonth(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                YearMonth.class,
                "of",
                new Class[]{int.class, Month.class}
        );
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.enumConstant(Month.class, referenceTime.getMonth())
                }
        );
    }

    /**
     * Emits atZone(ZoneOffset.UTC) on the start-of-day LocalDateTime, giving 1970-01-01T00:00Z. A
     * ZoneOffset is passed where the descriptor expects a ZoneId.
     */
    private Value buildZonedDateTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                LocalDateTime.class,
                "atZone",
                new Class[]{ZoneId.class}
        );
        return writer.invokeVirtual(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                buildLocalDateTime(writer),
                new Value[]{buildUtcOffset(writer)}
        );
    }

    /**
     * Emits Instant.parse on the reference time's ISO text. OffsetDateTime.toString omits zero
     * seconds, so the default reference yields "1970-01-01T00:00Z".
     */
    private Value buildJodaInstant(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.Instant",
                "parse",
                "(Ljava/lang/String;)Lorg/joda/time/Instant;"
        );

        // Joda members are identified by class name and a raw JVM descriptor string, since their
        // classes are only reachable by name.
        return writer.invokeStatic(
                ExecutableInvocation.of(classLoaderProvider.findMethod(
                        classLoaderProvider.load(method.className), method.methodName, method.descriptor,
                        Collections.emptyList())),
                new Value[]{writer.stringLiteral(referenceTime.toString())}
        );
    }

    /**
     * Loads DateTimeZone through the provider and reads its UTC field; every Joda builder that
     * takes a zone uses it.
     */
    private FieldAccess buildJodaUtcZone(TestWriter writer) {
        LoadedType timezone;
        return writer.staticField(
                TypeFactory.ofLoaded((timezone = classLoaderProvider.load("org.joda.time.DateTimeZone"))),
                "UTC",
                true
        );
    }

    private Value buildJodaDateMidnight(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.DateMidnight",
                "<init>",
                "(IIILorg/joda/time/DateTimeZone;)V"
        );

        // Passes year, month and day with the UTC zone, so the value is midnight of the reference
        // date.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.intLiteral(referenceTime.getMonthValue()),
                        writer.intLiteral(referenceTime.getDayOfMonth()),
                        buildJodaUtcZone(writer)
                }
        );
    }

    private Value buildJodaDateTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.DateTime",
                "<init>",
                "(IIIIIIILorg/joda/time/DateTimeZone;)V"
        );

        // Passes seven int fields, then the zone. The millisecond argument is nanoseconds divided
        // by 1,000,000, so 123,456,789 ns becomes 123; the default reference gives 0.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.intLiteral(referenceTime.getMonthValue()),
                        writer.intLiteral(referenceTime.getDayOfMonth()),
                        writer.intLiteral(referenceTime.getHour()),
                        writer.intLiteral(referenceTime.getMinute()),
                        writer.intLiteral(referenceTime.getSecond()),
                        writer.intLiteral(referenceTime.getNano() / 1000000),
                        buildJodaUtcZone(writer)
                }
        );
    }

    private Value buildJodaLocalDate(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.LocalDate",
                "<init>",
                "(III)Lorg/joda/time/LocalDate;"
        );

        // Passes year, month and day of the reference date, with no zone.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.intLiteral(referenceTime.getMonthValue()),
                        writer.intLiteral(referenceTime.getDayOfMonth())
                }
        );
    }

    private Value buildJodaLocalDateTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.LocalDateTime",
                "<init>",
                "(IIIIIII)V"
        );

        // Passes the same seven fields as the DateTime builder, including the millisecond
        // truncation, but with no zone argument.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.intLiteral(referenceTime.getMonthValue()),
                        writer.intLiteral(referenceTime.getDayOfMonth()),
                        writer.intLiteral(referenceTime.getHour()),
                        writer.intLiteral(referenceTime.getMinute()),
                        writer.intLiteral(referenceTime.getSecond()),
                        writer.intLiteral(referenceTime.getNano() / 1000000)
                }
        );
    }

    private Value buildJodaLocalTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.LocalTime",
                "<init>",
                "(III)V"
        );

        // Passes hour, minute and second only, so sub-second precision is dropped; the default
        // reference gives 0, 0, 0.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getHour()),
                        writer.intLiteral(referenceTime.getMinute()),
                        writer.intLiteral(referenceTime.getSecond())
                }
        );
    }

    private Value buildJodaMonthDay(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.MonthDay",
                "<init>",
                "(II)V"
        );

        // Passes month and day only, 1 and 1 by default; the year is not used.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getMonthValue()),
                        writer.intLiteral(referenceTime.getDayOfMonth())
                }
        );
    }

    private Value buildJodaMutableDateTime(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.MutableDateTime",
                "<init>",
                "(IIIIIIILorg/joda/time/DateTimeZone;)V"
        );

        // Passes the same arguments as buildJodaDateTime, including the millisecond truncation and
        // the UTC zone, but for the mutable type.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.intLiteral(referenceTime.getMonthValue()),
                        writer.intLiteral(referenceTime.getDayOfMonth()),
                        writer.intLiteral(referenceTime.getHour()),
                        writer.intLiteral(referenceTime.getMinute()),
                        writer.intLiteral(referenceTime.getSecond()),
                        writer.intLiteral(referenceTime.getNano() / 1000000),
                        buildJodaUtcZone(writer)
                }
        );
    }

    private Value buildJodaYearMonth(TestWriter writer) {
        MethodIdentifier method = MethodIdentifier.of(
                "org.joda.time.YearMonth",
                "<init>",
                "(II)V"
        );

        // Passes year and month, 1970 and 1 by default.
        return writer.invokeConstructor(
                ExecutableInvocation.of(classLoaderProvider.findConstructor(
                        classLoaderProvider.load(method.className), method.descriptor, Collections.emptyList())),
                new Value[]{
                        writer.intLiteral(referenceTime.getYear()),
                        writer.intLiteral(referenceTime.getMonthValue())
                }
        );
    }
}
