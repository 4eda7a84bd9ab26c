/*
 * Runtime hooks that instrumented code calls to record which objects and fields or array slots are
 * read or written, and which constants and regex inputs appear while code runs. Read and write
 * recording share one nesting counter: the first start clears the alias table and the set of newly
 * allocated objects, and the last stop discards that set. Each access passes a per-instance
 * whitelist and then the known-new filter before it is added to the current set. Value recording
 * is bracketed by startRecordingValues and stopRecordingValues, which create the per-kind lists
 * and then hand them back as read-only views inside a RecordedValues.
 */
package com.zalviren.cover.agent.readwrite;

import com.zalviren.cover.agent.common.AgentLogging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Static hooks called from instrumented code-under-test to record field / array reads and writes
 * and the values observed while running a class.
 */
@SuppressWarnings("unused") // loaded from runtime
public class Runtime {
  /**
   * Only static members exist, so instances are never needed.
   */
  private Runtime() {}

  // The use of IdentityHashMaps is to avoid triggering evaluation of overridden hashCode/equals
  private static final IdentityHashMap<Object, Object> virtualAliases = new IdentityHashMap<>();

  /**
   * Replaced by a fresh set on every start, so a nested start drops whatever the outer recording
   * had gathered.
   */
  private static Set<Access> reads; // non-null if reads should be counted
  private static Set<Access> writes; // non-null if writes should be counted

  private static List<Integer> observedIntValues;
  private static List<String> observedStringValues;
  private static List<Pattern> observedPatternValues;
  private static List<Float> observedFloatValues;
  private static List<Double> observedDoubleValues;
  private static List<String> instanceOfOrCastClasses;
  private static boolean arrayLengthRead;
  private static boolean nullTestFound;
  private static List<RecordedValues.FailedNullCheck> failedNullChecks;
  /**
   * Insertion-ordered set; a null entry marks that some input failed to match.
   */
  private static Set<CharSequence> observedRegexInputValues;

  // Objects allocated while recording is in progress; reads and writes on them are not recorded
  private static IdentityHashMap<Object, Void> knownNew;

  // Object instances whose reads / writes may be recorded; null means no restriction
  @Nullable private static IdentityHashMap<Object, Void> whitelistToRead;
  /**
   * Not cleared when write recording stops, so a write whitelist lasts across recordings until it
   * is reinitialised.
   */
  @Nullable private static IdentityHashMap<Object, Void> whitelistToWrite;

  /**
   * An empty map, unlike null, makes dontSkipRead reject every object until some are added.
   */
  public static void initializeReadWhitelistToEmpty() {
    whitelistToRead = new IdentityHashMap<>();
  }

  /**
   * Creates the map on first use, which turns an unrestricted read filter into a restricted one.
   */
  public static void addWhitelistToRead(final @Nullable Object value) {
    if (value == null) {
      return;
    }

    if (whitelistToRead == null) {
      whitelistToRead = new IdentityHashMap<>();
    }
    whitelistToRead.put(value, null);
  }

  public static void initializeWriteWhitelistToEmpty() {
    whitelistToWrite = new IdentityHashMap<>();
  }

  /**
   * Keys are compared by identity, so equal but distinct objects are not whitelisted.
   */
  public static void addToWriteWhitelist(Iterable<Object> objs) {
    if (whitelistToWrite == null) {
      whitelistToWrite = new IdentityHashMap<>();
    }
    for (Object o : objs) {
      whitelistToWrite.put(o, null);
    }
  }

  // when false, simply suppresses printing of the observed values
  private static boolean logObservedValues = false;
  public static void setLogObservedValues(boolean logObservedValues) {
    Runtime.logObservedValues = logObservedValues;
  }

  // Number of read / write recordings currently started and not yet stopped
  private static int recordingsInProgress = 0;
  /**
   * The post-increment means only the outermost start resets aliases and the known-new map; for
   * example, starting reads and then writes leaves the counter at 2 with one shared map.
   */
  public static void startRecordingWrites() {
    if (recordingsInProgress++ == 0) {
      resetRedirects();
      knownNew = new IdentityHashMap<>();
    }
    writes = new LinkedHashSet<>();
    AgentLogging.trace("Starting write recording");
  }

  /**
   * Returns null if no write recording was started, otherwise a read-only view of the set that
   * this method then drops.
   */
  public static Set<Access> stopRecordingWrites() {
    final Set<Access> unmodifiableSet =
        writes != null ? Collections.unmodifiableSet(writes) : null;
    writes = null;
    // knownNew is null if the stop is called without startRecordingWrites being called
    if (--recordingsInProgress <= 0) {
      recordingsInProgress = 0;
      knownNew = null;
    }
    AgentLogging.trace(
        "Stopping write recording, write set pointer is %x",
        System.identityHashCode(unmodifiableSet));
    return unmodifiableSet;
  }

  /**
   * Plain holder for one value-recording session; print assumes every list and set is non-null.
   */
  public static class RecordedValues {
    public List<Integer> intValues;
    public List<String> stringValues;
    public List<Pattern> patternValues;
    public List<Float> floatValues;
    public List<Double> doubleValues;
    public List<String> instanceOfOrCastClasses;
    // arrayLengthRead is set if an arraylength instruction could be found.
    public boolean arrayLengthRead, nullTestFound;
    public List<FailedNullCheck> failedNullChecks;
    public Set<CharSequence> regexInputValues;

    public static class FailedNullCheck {
      public String owner, member, desc;

      public FailedNullCheck(String owner, String member, String desc) {
        this.owner = owner;
        this.member = member;
        this.desc = desc;
      }

      /**
       * A null desc marks a field; a non-null desc is a method descriptor.
       */
      public boolean isField() {
        return desc == null;
      }

      @Override
      public String toString() {
        return desc == null
            ? "Field " + owner + "." + member
            : "Method return " + owner + "." + member + ":" + desc;
      }
    }

    /**
     * The parameter order (strings, patterns, ints…) differs from the field order, so callers must
     * pass arguments in this order.
     */
    public RecordedValues(
        List<String> stringValues,
        List<Pattern> patternValues,
        List<Integer> intValues,
        List<Float> floatValues,
        List<Double> doubleValues,
        List<String> instanceOfOrCastClasses,
        boolean sawArrayLengthOrImplicitNullTest,
        boolean nullTestFound,
        List<FailedNullCheck> failedNullChecks,
        Set<CharSequence> regexInputValues) {
      this.intValues = intValues;
      this.stringValues = stringValues;
      this.patternValues = patternValues;
      this.floatValues = floatValues;
      this.doubleValues = doubleValues;
      this.instanceOfOrCastClasses = instanceOfOrCastClasses;
      this.arrayLengthRead = sawArrayLengthOrImplicitNullTest;
      this.nullTestFound = nullTestFound;
      this.failedNullChecks = failedNullChecks;
      this.regexInputValues = regexInputValues;
    }

    /**
     * Objects::toString turns null entries, such as the null regex marker, into the text "null".
     */
    private static String listToString(List<?> list) {
      return list.stream().map(Objects::toString).collect(Collectors.joining(", "));
    }

    /**
     * Output is controlled by the static logObservedValues flag, not by the instance, so toggling
     * it affects records that already exist.
     */
    public void print() {
      if (logObservedValues) {
        if (!this.intValues.isEmpty()) {
          System.err.println("Encountered int values: " + listToString(this.intValues));
        }
        if (!this.patternValues.isEmpty()) {
          System.err.println(
              "Encountered pattern values: " + listToString(this.patternValues));
        }
        if (!this.stringValues.isEmpty()) {
          System.err.println("Encountered string values: " + listToString(this.stringValues));
        }
        if (!this.floatValues.isEmpty()) {
          System.err.println("Encountered float values: " + listToString(this.floatValues));
        }
        if (!this.doubleValues.isEmpty()) {
          System.err.println("Encountered double values: " + listToString(this.doubleValues));
        }
        if (!this.instanceOfOrCastClasses.isEmpty()) {
          System.err.println(
              "Encountered class references: " + listToString(this.instanceOfOrCastClasses));
        }
        if (this.arrayLengthRead) {
          System.err.println("Encountered an array-length read");
        }
        if (this.nullTestFound) {
          System.err.println("Encountered a null test");
        }
        if (!this.failedNullChecks.isEmpty()) {
          System.err.println(
              "Encountered failed null checks: " + listToString(this.failedNullChecks));
        }
        if (!this.regexInputValues.isEmpty()) {
          // The set is copied into a list only because listToString takes a List.
          System.err.println(
              new StringBuilder("Encountered regex input values: ")
                  .append(listToString(new ArrayList<>(regexInputValues)))
                  .toString());
        }
      }
    }
  }

  /**
   * Splits a binary class name into its first two dot-separated segments; for "a.b.c.D" package1
   * is "a" and package2 is "b", for "a.D" package2 is null, and for "D" both are null.
   */
  public static class ClassToRecord {
    public final Class<?> aClass;
    public final String package1;
    public final String package2;

    public ClassToRecord(Class<?> aClass) {
      this.aClass = aClass;
      String className = aClass.getName();
      final int topIndex = className.indexOf('.');
      if (topIndex == -1) {
        package1 = null;
        package2 = null;
      } else {
        package1 = className.substring(0, topIndex);
        final int subIndex = className.indexOf('.', topIndex + 1);
        if (subIndex == -1) {
          package2 = null;
        } else {
          package2 = className.substring(topIndex + 1, subIndex);
        }
      }
    }
  }

  /** This is set by {@link #startRecordingValues(Class)}, unset by {@link #stopRecordingValues()}. */
  public static volatile ClassToRecord recordValuesForClass;

  // Caps how many values of each kind are recorded, to bound memory use.
  public static final int MAX_VALUES = 50;

  /**
   * Requires a class whose loader implements the marker interface; otherwise it throws before
   * changing any state, so no lists get created.
   */
  public static void startRecordingValues(Class<?> clazz) {
    if (!(clazz.getClassLoader() instanceof CodeUnderTestClassLoaderMarker)) {
      throw new RuntimeException(
          "Value-recording will not work for class "
              + clazz.getName()
              + " as the read/write agent has not instrumented it. "
              + "Classloader = "
              + clazz.getClassLoader().getClass().getName());
    }
    // Published before the lists exist; record methods test their list for null, so a value that
    // arrives in between is ignored.
    recordValuesForClass = new ClassToRecord(clazz);

    observedIntValues = new ArrayList<>();
    observedStringValues = new ArrayList<>();
    observedPatternValues = new ArrayList<>();
    observedFloatValues = new ArrayList<>();
    observedDoubleValues = new ArrayList<>();
    instanceOfOrCastClasses = new ArrayList<>();
    // The flags are only reset here; stopRecordingValues leaves them set.
    arrayLengthRead = false;
    nullTestFound = false;
    failedNullChecks = new ArrayList<>();
    observedRegexInputValues = new LinkedHashSet<>();
  }

  /**
   * Needs a prior startRecordingValues, because the lists are wrapped before they are nulled.
   */
  public static RecordedValues stopRecordingValues() {
    recordValuesForClass = null;

    // Clearing the cache stops an answer computed for the old target class from being reused in
    // the next session.
    cacheForShouldRecordValueFoundInClass.clear();

    final List<String> unmodifiableListString =
        Collections.unmodifiableList(observedStringValues);
    final List<Pattern> unmodifiableListPattern =
        Collections.unmodifiableList(observedPatternValues);
    final List<Integer> unmodifiableListInteger =
        Collections.unmodifiableList(observedIntValues);
    final List<Float> unmodifiableListFloat =
        Collections.unmodifiableList(observedFloatValues);
    final List<Double> unmodifiableListDouble =
        Collections.unmodifiableList(observedDoubleValues);
    final List<String> unmodifiableInstanceOfOrCastClasses =
        Collections.unmodifiableList(instanceOfOrCastClasses);
    final List<RecordedValues.FailedNullCheck> unmodifiableFailedNullChecks =
        Collections.unmodifiableList(failedNullChecks);
    final Set<CharSequence> unmodifiableRegexInputValues =
        Collections.unmodifiableSet(observedRegexInputValues);

    // Nulling the fields makes later record calls return early, so the returned views stop
    // changing.
    observedStringValues = null;
    observedPatternValues = null;
    observedIntValues = null;
    observedFloatValues = null;
    observedDoubleValues = null;
    instanceOfOrCastClasses = null;
    failedNullChecks = null;
    observedRegexInputValues = null;

    return new RecordedValues(
        unmodifiableListString,
        unmodifiableListPattern,
        unmodifiableListInteger,
        unmodifiableListFloat,
        unmodifiableListDouble,
        unmodifiableInstanceOfOrCastClasses,
        arrayLengthRead,
        nullTestFound,
        unmodifiableFailedNullChecks,
        unmodifiableRegexInputValues);
  }

  /**
   * Holds one key and its boolean answer under a lock; keys are compared by identity, and any
   * other key gives Missed.
   */
  static class SingleRowBooleanCache<T> {
    private T key = null;

    public enum Value {
      True {
        @Override
        final boolean getBoolean() {
          return true;
        }
      },
      False {
        @Override
        final boolean getBoolean() {
          return false;
        }
      },
      Missed {
        @Override
        final boolean getBoolean() {
          // Missed carries no answer, so asking it for one is an error; callers must check for
          // Missed first.
          throw new IllegalArgumentException();
        }
      };

      abstract boolean getBoolean();
    }

    private Value value = Value.Missed;
    private final Object mutex = new Object();

    /**
     * Overwrites the single row, so alternating between two classes misses every time.
     */
    public void add(T key, boolean value) {
      synchronized (mutex) {
        this.key = key;
        this.value = value ? Value.True : Value.False;
      }
    }

    public Value get(T searchKey) {
      synchronized (mutex) {
        return (searchKey == key) ? value : Value.Missed;
      }
    }

    public void clear() {
      synchronized (mutex) {
        this.key = null;
        this.value = Value.Missed;
      }
    }
  }

  static SingleRowBooleanCache<Class<?>> cacheForShouldRecordValueFoundInClass =
      new SingleRowBooleanCache<>();

  /**
   * Checks the one-row cache, then decides from the configured class and stores the answer. For a
   * target a.b.X, a value found in a.b.c.Y counts because the first two segments match, while one
   * found in a.z.Y does not.
   */
  private static boolean shouldRecordValueFoundInClass(Class<?> foundInside) {
    final SingleRowBooleanCache.Value cachedValue =
        cacheForShouldRecordValueFoundInClass.get(foundInside);
    if (cachedValue != SingleRowBooleanCache.Value.Missed) {
      return cachedValue.getBoolean();
    }

    // Read once into a local because the field is volatile and may be cleared by
    // stopRecordingValues in the middle of the check.
    final ClassToRecord configuredFor = recordValuesForClass;
    if (configuredFor == null) {
      // Not interested in this
      return false;
    }

    // values are of interest when found in a class sharing the first two package segments
    final ClassToRecord foundInClass = new ClassToRecord(foundInside);
    final boolean valueIsOfInterest;
    // A configured class with fewer than two segments has null package fields, so equals returns
    // false and such a class matches only in the exact branch.
    if (foundInClass.package1 == null || foundInClass.package2 == null) {
      // Default package or single-segment package class, use exact checking
      valueIsOfInterest = foundInside == configuredFor.aClass;
    } else {
      valueIsOfInterest =
          foundInClass.package1.equals(configuredFor.package1)
              && foundInClass.package2.equals(configuredFor.package2);
    }

    cacheForShouldRecordValueFoundInClass.add(foundInside, valueIsOfInterest);
    return valueIsOfInterest;
  }

  // This is currently only used by recordNullTest
  private static boolean strictShouldRecordValueFoundInClass(Class<?> foundIn) {
    // Exact class identity, unlike the package-prefix match used for the other kinds of value.
    return recordValuesForClass != null && foundIn == recordValuesForClass.aClass;
  }

  /**
   * Not limited by MAX_VALUES, unlike the numeric recorders.
   */
  public static void recordStringValue(String stringConstant, Class<?> foundIn) {
    if (observedStringValues == null || !shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    observedStringValues.add(stringConstant);
  }

  /**
   * Recorded whatever class the pattern comes from, and without a size limit.
   */
  public static void recordPatternValue(Pattern pattern) {
    if (observedPatternValues == null) {
      return;
    }
    observedPatternValues.add(pattern);
  }

  /**
   * A malformed pattern string makes Pattern.compile throw PatternSyntaxException out to the
   * caller.
   */
  public static void recordPatternValue(String pattern) {
    if (pattern == null) {
      return;
    }
    recordPatternValue(Pattern.compile(pattern));
  }

  public static void recordRegexInputForMatches(CharSequence input, boolean result) {
    if (observedRegexInputValues == null || input == null) {
      return;
    }

    final CharSequence inputForObservation;
    if (result) { // inputs that match the regex
      // toString takes a String snapshot of a possibly mutable CharSequence before it goes into
      // the set.
      inputForObservation = input.toString();
    } else { // a single input which doesn't match the regex - that's enough to have an example
      // Since the set holds any value once, many non-matching inputs still leave a single null
      // entry.
      inputForObservation = null;
    }
    observedRegexInputValues.add(inputForObservation);
  }

  public static void recordRegexInputForMatcher(Pattern pattern, CharSequence input) {
    if (pattern == null) {
      return;
    }
    // Compiles the pattern's source text again and uses find, so a match anywhere in the input
    // counts; any exception, such as a null input, is swallowed.
    try {
      final String patternValue = pattern.pattern();
      final boolean found = Pattern.compile(patternValue).matcher(input).find();
      recordRegexInputForMatches(input, found);
    } catch (Exception e) {
      // recording must not fail the test-run
    }
  }

  public static void recordRegexInputForReplace(
      String original, String replacement, String result) {
    if (observedRegexInputValues == null
        || original == null
        || replacement == null
        || result == null) {
      return;
    }

    final String inputForObservation;
    // For example, original "ab", replacement "x" and result "xb" give the recorded value "abx";
    // if the result equals the original, "" is recorded instead.
    if (result.equals(original)) {
      // nothing was replaced, record an empty string
      inputForObservation = "";
    } else {
      inputForObservation = original + replacement;
    }
    observedRegexInputValues.add(inputForObservation);
  }

  public static void recordIntegerValue(int intConstant, Class<?> foundIn) {
    // The size check runs before the class check, so once 50 values are held the cache is not even
    // consulted.
    if (observedIntValues == null || observedIntValues.size() >= MAX_VALUES) {
      return;
    }
    if (!shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    observedIntValues.add(intConstant);
  }

  public static void recordFloatValue(float floatConstant, Class<?> foundIn) {
    if (observedFloatValues == null || observedFloatValues.size() >= MAX_VALUES) {
      return;
    }
    if (!shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    observedFloatValues.add(floatConstant);
  }

  public static void recordDoubleValue(double doubleConstant, Class<?> foundIn) {
    if (observedDoubleValues == null || observedDoubleValues.size() >= MAX_VALUES) {
      return;
    }
    if (!shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    observedDoubleValues.add(doubleConstant);
  }

  public static void recordClassReference(String classFullName, Class<?> foundIn) {
    if (instanceOfOrCastClasses == null || !shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    // The limit is checked after the class filter here, the reverse of the int, float and double
    // recorders.
    if (instanceOfOrCastClasses.size() >= Runtime.MAX_VALUES) {
      return;
    }
    instanceOfOrCastClasses.add(classFullName);
  }

  public static void recordArrayLengthOp(Class<?> foundIn) {
    // observedIntValues being non-null serves as the test that value recording is active.
    if (observedIntValues == null || !shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    arrayLengthRead = true;
  }

  /**
   * Uses the exact-class test, so null tests in other classes of the same package are ignored.
   */
  public static void recordNullTest(Class<?> foundIn) {
    if (observedIntValues == null || !strictShouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    nullTestFound = true;
  }

  public static void checkNotNull(
      Object object, Class<?> foundIn, String owner, String member, String desc) {
    // Non-null values return at once, so the common case costs nothing even while recording.
    if (object != null) {
      return;
    }
    if (observedIntValues == null || !shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    failedNullChecks.add(
        new RecordedValues.FailedNullCheck(owner, member, desc));
  }

  /**
   * The local copy keeps the field from turning null between the null test and add if recording
   * stops meanwhile.
   */
  public static void recordWrite(Object obj, String fieldName) {
    final Set<Access> writes = Runtime.writes;
    if (writes == null || !dontSkipWrite(obj)) {
      return;
    }
    writes.add(new Access(obj, fieldName));
  }

  // Array writes are recorded with the index as the member name
  public static void recordArrayWrite(Object array, int index) {
    final Set<Access> writes = Runtime.writes;
    if (writes == null || !dontSkipWrite(array)) {
      return;
    }
    writes.add(new Access(array, Integer.toString(index)));
  }

  /**
   * upTo is used as a count: from 2 with upTo 3 records indices 2, 3 and 4.
   */
  public static void recordArrayWrite(Object array, int from, int upTo) {
    for (int i = 0; i < upTo; ++i) {
      recordArrayWrite(array, from + i);
    }
  }

  /**
   * Mirrors startRecordingWrites and increments the same shared counter.
   */
  public static void startRecordingReads() {
    if (recordingsInProgress++ == 0) {
      resetRedirects();
      knownNew = new IdentityHashMap<>();
    }
    reads = new LinkedHashSet<>();
    AgentLogging.trace("Starting read recording");
  }

  public static Set<Access> stopRecordingReads() {
    final Set<Access> unmodifiableSet =
        reads != null ? Collections.unmodifiableSet(reads) : null;
    reads = null;
    // knownNew is null if the stop is called without startRecordingReads being called
    if (--recordingsInProgress <= 0) {
      recordingsInProgress = 0;
      knownNew = null;
      // Only read stop clears the read whitelist, and only when the last recording ends.
      whitelistToRead = null;
    }
    AgentLogging.trace(
        "Stopping read recording, read set pointer is %x",
        System.identityHashCode(unmodifiableSet));
    return unmodifiableSet;
  }

  public static void recordRead(Object obj, String fieldName) {
    final Set<Access> reads = Runtime.reads;
    if (reads == null || !dontSkipRead(obj)) {
      return;
    }

    // Access is stored in a LinkedHashSet, so repeated reads of the same object and field add
    // nothing once equal.
    reads.add(new Access(obj, fieldName));
  }

  // Array reads are recorded with the index as the member name
  public static void recordArrayRead(Object array, int index) {
    final Set<Access> reads = Runtime.reads;
    if (reads == null || !dontSkipRead(array)) {
      return;
    }

    reads.add(new Access(array, Integer.toString(index)));
  }

  public static void recordArrayRead(Object array, int from, int upTo) {
    for (int i = 0; i < upTo; ++i) {
      recordArrayRead(array, from + i);
    }
  }

  /**
   * The whitelist, when present, is checked first; then objects allocated during recording are
   * skipped, so only pre-existing state is reported.
   */
  private static boolean dontSkipWrite(Object value) {
    if (whitelistToWrite != null && !whitelistToWrite.containsKey(value)) {
      return false;
    }

    return knownNew == null || !knownNew.containsKey(value);
  }

  private static boolean dontSkipRead(Object value) {
    if (whitelistToRead != null && !whitelistToRead.containsKey(value)) {
      return false;
    }

    return knownNew == null || !knownNew.containsKey(value);
  }

  /**
   * Ignored when no recording is running, because knownNew is null then.
   */
  public static void recordNew(Object value) {
    IdentityHashMap<Object, Void> knownNew = Runtime.knownNew;
    if (knownNew != null) {
      knownNew.put(value, null);
    }
  }

  private static boolean logToStderr = false;

  public static void tryLog(String line, Object... args) {
    if (Runtime.logToStderr) {
      System.err.printf(line, args);
    }
  }

  public static void setLogToStderr(boolean value) {
    logToStderr = value;
    // Prints only when the flag was just set to true, since tryLog checks it.
    tryLog("Enabled logging\n");
  }

  /**
   * Maps key to origin's final target, so chains collapse: if b aliases a and c is aliased from b,
   * then c maps straight to a. Returns key so the call can wrap an expression.
   */
  static <T> T recordVirtualAlias(final T key, final Object origin) {
    if (recordingsInProgress > 0) {
      assert virtualAliases != null : "r/w runtime - virtual aliases is null";
      final Object target = getTarget(origin);
      if (target != null) {
        virtualAliases.put(key, target);
      }
    }
    return key;
  }

  private static Object getTarget(final Object object) {
    assert virtualAliases != null : "r/w runtime - virtual aliases is null";
    // An object with no alias is its own target.
    return virtualAliases.getOrDefault(object, object);
  }

  static void recordVirtualWrite(final Object object) {
    if (writes != null) {
      // Virtual accesses use the fixed member name "<data>" on the aliased target.
      recordWrite(getTarget(object), "<data>");
    }
  }

  static void recordVirtualRead(final Object object) {
    if (reads != null) {
      recordRead(getTarget(object), "<data>");
    }
  }

  /**
   * Both operands are recorded, without the MAX_VALUES limit.
   */
  static void onStringEquals(String value_this, String value_other, Class<?> foundIn) {
    if (observedStringValues == null || !shouldRecordValueFoundInClass(foundIn)) {
      return;
    }
    if (value_this != null) {
      observedStringValues.add(value_this);
    }
    if (value_other != null) {
      observedStringValues.add(value_other);
    }
  }

  /**
   * Called by the outermost start of read or write recording, and callable directly.
   */
  public static void resetRedirects() {
    virtualAliases.clear();
  }
}
