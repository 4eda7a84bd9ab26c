/*
 * Produces a ranked list of constructors and factory methods that can create a value of a given
 * type. A fixed table of factories for common library types is consulted first and, on a hit, is
 * used as is. Otherwise, executables known to the method index are resolved through the class
 * loader and declared constructors are read by reflection. Both lists are filtered for
 * accessibility from the requested package and concatenated tier by tier. toCandidates then turns
 * list position into a rank boost of 0, -1, -2 and so on.
 */
package com.zalviren.fuzztest.candidates;

import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.index.MethodIndex;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.fuzztest.generation.MethodLookup;
import com.zalviren.fuzztest.generation.RankedMethod;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExecutableCandidateFinder implements MethodLookup {
  /**
   * Source of index references for a class, and of the testability verdicts that separate trivial
   * constructors.
   */
  private final MethodIndex oracle;
  /**
   * Loader used to resolve index references into reflective executables.
   */
  private final ClassLoader classLoader;
  // Fixed factories for well-known types
  private static final Map<String, List<MethodIdentifier>> factories;

  static {
    LoggerFactory.getLogger(ExecutableCandidateFinder.class);
    Map<String, List<MethodIdentifier>> map = new LinkedHashMap<>();
    // An empty entry still counts as a hit, so Object gets no candidates at all and the index is
    // never consulted.
    map.put("java.lang.Object", Collections.emptyList());
    map.put(
        "java.io.ByteArrayInputStream",
        Arrays.asList(MethodIdentifier.of("java.io.ByteArrayInputStream", "<init>", "([B)V")));
    map.put(
        "java.util.Date",
        Arrays.asList(MethodIdentifier.of("java.util.Date", "<init>", "(J)V")));
    map.put(
        "java.rmi.server.UID",
        Arrays.asList(
            MethodIdentifier.of("java.rmi.server.UID", "<init>", "(S)V"),
            MethodIdentifier.of("java.rmi.server.UID", "<init>", "(IJS)V")));
    map.put(
        "java.util.GregorianCalendar",
        Arrays.asList(
            MethodIdentifier.of("java.util.GregorianCalendar", "<init>", "(III)V"),
            MethodIdentifier.of("java.util.GregorianCalendar", "<init>", "(IIIII)V"),
            MethodIdentifier.of("java.util.GregorianCalendar", "<init>", "(IIIIII)V")));
    map.put(
        "java.util.SplittableRandom",
        Arrays.asList(MethodIdentifier.of("java.util.SplittableRandom", "<init>", "(J)V")));
    // List order is rank order: the String constructor gets boost 0 and valueOf gets -1.
    map.put(
        "java.math.BigDecimal",
        Arrays.asList(
            MethodIdentifier.of("java.math.BigDecimal", "<init>", "(Ljava/lang/String;)V"),
            MethodIdentifier.of(
                "java.math.BigDecimal", "valueOf", "(J)Ljava/math/BigDecimal;")));
    map.put(
        "java.math.BigInteger",
        Arrays.asList(MethodIdentifier.of(
            "java.math.BigInteger", "valueOf", "(J)Ljava/math/BigInteger;")));
    // An entry may name static methods on a class other than the key's own, as here.
    map.put(
        "java.util.function.Predicate",
        Arrays.asList(
            MethodIdentifier.of(
                "com.google.common.base.Predicates",
                "alwaysTrue",
                "()Ljava/util/function/Predicate;"),
            MethodIdentifier.of(
                "com.google.common.base.Predicates",
                "alwaysFalse",
                "()Ljava/util/function/Predicate;")));
    factories = Collections.unmodifiableMap(map);
  }

  public ExecutableCandidateFinder(final MethodIndex oracle, final ClassLoader classLoader) {
    this.oracle = oracle;
    this.classLoader = classLoader;
  }

  @Override
  public final List<RankedMethod> lookup(TypeFactory type, String packageName) {
    // A type model without a reflected class yields an empty list.
    return type.reflectedClass()
    .map(
      cls -> {
        // First of all, take special cases
        List<MethodIdentifier> cached;
        // Keyed by binary class name, and a hit returns at once, skipping the accessibility
        // filters and ordering. Otherwise index references follow; they are kept only when their
        // owning class passes isAccessibleClass, and those ExecutableLookup.find cannot resolve on
        // the loader are dropped.
        if ((cached = factories.get(cls.getName())) != null) {
          return toCandidates(cached);
        }

        // Get all known references of the class from the index and resolve them
        List<Executable> oracleCandidates =
          oracle
            .methodsOf(cls.getName()) // jar
            .keySet().stream()
            .filter(ref -> ReflectionUtils.isAccessibleClass(ref.className))
            .flatMap(
              r ->
                Optionals.streamOf(
                    ExecutableLookup.find(r, classLoader)))
            .collect(Collectors.toList()); // reflection

        // A failure while reading constructors yields none, so lookup still proceeds with index
        // candidates.
        List<Executable> reflectionCandidates = constructorsOf(cls)
          .stream().collect(Collectors.toList()); // reflection

        // Filter for access
        oracleCandidates = filterAccessible(oracleCandidates, packageName);
        // Both lists are narrowed the same way, so every later tier sees only executables that are
        // accessible from packageName and have accessible parameter types.
        reflectionCandidates = filterAccessible(reflectionCandidates, packageName);

        // Order by priority
        String testPackage = ClassNames.packageOf(cls);
        // The tiers run in this order: index no-arg executables declared under packageName, then
        // those under the class's own package, then reflective no-arg constructors not marked
        // trivial. Next come index executables with simple parameters under each package, then
        // reflective ones with simple parameters, then trivial no-arg constructors, and last the
        // leftovers. A constructor with no testability verdict counts as non-trivial, because the
        // default is ShouldBeTestedMessage.
        List<Executable> sorted = new ArrayList<>();

        // ... with no arguments
        // ... first, those from the package of the test
        sorted.addAll(
          oracleCandidates.stream()
            .filter(ExecutableCandidateFinder::hasNoParameters)
            .filter(e -> declaredInPackage(e, packageName))
            .collect(Collectors.toList()));
        // ... then, those from the package of the class itself
        if (!packageName.equals(testPackage)) {
          // Skipped when both packages are equal, since the same executables would otherwise be
          // added twice.
          sorted.addAll(
            oracleCandidates.stream()
              .filter(ExecutableCandidateFinder::hasNoParameters)
              .filter(e -> declaredInPackage(e, testPackage))
              .collect(Collectors.toList()));
        }
        // ... do not show TrivialConstructor
        sorted.addAll(
          reflectionCandidates.stream()
            .filter(ExecutableCandidateFinder::hasNoParameters)
            .filter(
              e ->
                !(oracle.getTestability(MethodIdentifier.of(e)).orElse(new ShouldBeTestedMessage())
                  instanceof TrivialConstructorMessage))
            .collect(Collectors.toList()));

        // ... with parameters
        // ... self-type constructors should be sorted last
        Comparator<Executable> byParamCount =
          Comparator.comparing(ExecutableCandidateFinder::isSelfTypedConstructor)
            .thenComparing(Executable::getParameterCount);
        // ... first, from oracle of package
        sorted.addAll(
          oracleCandidates.stream()
            .filter(ExecutableCandidateFinder::hasSimpleParameters)
            .filter(e -> declaredInPackage(e, packageName))
            .sorted(byParamCount)
            .collect(Collectors.toList()));
        // ... then, those from the package of the class itself
        if (!packageName.equals(testPackage)) {
          // Within each parameter tier, byParamCount puts executables that are not self-typed
          // first, then fewer parameters first, because the boolean key sorts false before true.
          sorted.addAll(
            oracleCandidates.stream()
              .filter(ExecutableCandidateFinder::hasSimpleParameters)
              .filter(e -> declaredInPackage(e, testPackage))
              .sorted(byParamCount)
              .collect(Collectors.toList()));
        }
        // ... then, from reflection
        sorted.addAll(
          reflectionCandidates.stream()
            .filter(ExecutableCandidateFinder::hasSimpleParameters)
            .sorted(byParamCount)
            .collect(Collectors.toList()));
        // ... then, the trivial constructors
        sorted.addAll(
          reflectionCandidates.stream()
            .filter(ExecutableCandidateFinder::hasNoParameters)
            .filter(
              e ->
                oracle.getTestability(MethodIdentifier.of(e)).orElse(new ShouldBeTestedMessage())
                  instanceof TrivialConstructorMessage)
            .sorted(byParamCount)
            .collect(Collectors.toList()));

        // Remaining constructors, methods from oracle, reflection
        sorted.addAll(
          oracleCandidates.stream()
            .filter(e -> declaredInPackage(e, packageName))
            .filter(e -> !sorted.contains(e))
            .sorted(byParamCount)
            .collect(Collectors.toList()));
        // Only the two leftover tiers check sorted.contains, which uses Executable equality;
        // earlier tiers append without that check.
        sorted.addAll(
          reflectionCandidates.stream()
            .filter(e -> !sorted.contains(e))
            .sorted(byParamCount)
            .collect(Collectors.toList()));

        // Each executable becomes a MethodIdentifier in list order, so the first one gets boost 0.
        return toCandidates(
          sorted.stream().map(MethodIdentifier::of).collect(Collectors.toList()));
      })
    .orElse(Collections.emptyList());
  }

  /**
   * ThreadDeath and VirtualMachineError are rethrown; any other Throwable, including other Errors,
   * yields an empty list.
   */
  private static List<Constructor> constructorsOf(final Class<?> cls) {
    try {
      return ClassUtils.getDeclaredConstructors(cls);
    } catch (ThreadDeath | VirtualMachineError t) {
      throw t;
    } catch (Throwable t) {
      return Collections.emptyList();
    }
  }

  private static List<RankedMethod> toCandidates(
      List<MethodIdentifier> candidates) {
    List<RankedMethod> newCandidates = new ArrayList<>();
    // For example, three identifiers receive boosts 0, -1 and -2, so the first entry gets the
    // largest boost.
    int boost = 0;
    for (MethodIdentifier method : candidates) {
      newCandidates.add(new RankedMethod(method, Optional.empty(), boost--));
    }
    return newCandidates;
  }

  private List<Executable> filterAccessible(
    List<Executable> candidates, String packageName) {
    // An executable passes only if every parameter type name is an accessible class and the
    // executable itself is accessible from packageName.
    return candidates.stream()
      .filter(
        e ->
          (e.getParameterTypes() == null
            || Stream.of(e.getParameterTypes())
              .allMatch(p -> ReflectionUtils.isAccessibleClass(p.getName())))
            && ReflectionUtils.isAccessibleFrom(e, packageName))
      .collect(Collectors.toList());
  }

  private static boolean hasNoParameters(Executable e) {
    return e.getParameterCount() == 0;
  }

  private static boolean hasSimpleParameters(Executable e) {
    // Needs at least one parameter, no array parameters, and every parameter of a kind
    // ModelAttributeNames treats as simple.
    return e.getParameterCount() > 0
      && e.getParameterTypes() != null
      && Stream.of(e.getParameterTypes())
        .allMatch(
          p ->
            !p.isArray()
              && ModelAttributeNames.isSimpleKind(
                ModelAttributeNames.kindOf(p)));
  }

  private static boolean declaredInPackage(Executable e, String packageName) {
    // This is a prefix test on the declaring class name, so subpackages match too, for example
    // package com.a matches com.a.b.Foo.
    return e.getDeclaringClass().getName().startsWith(packageName);
  }

  public static boolean isSelfTypedConstructor(Executable candidate) {
    // For a constructor, the annotated return type is its declaring class, so Foo(Foo) or
    // Foo(Object) counts. Given Foo(int,int), Foo(Foo) and Foo(int), byParamCount orders them
    // Foo(int), Foo(int,int), Foo(Foo).
    return candidate instanceof Constructor
      && candidate.getParameterCount() == 1
      && candidate.getParameterTypes()[0].isAssignableFrom(
      (Class<?>) candidate.getAnnotatedReturnType().getType());
  }
}
