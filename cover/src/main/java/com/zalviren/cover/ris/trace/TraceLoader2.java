/*
 * Loads a recorded trace and turns it into a SpringModel. load reads the header, builds a
 * TraceIndex of known members, and has a TapeBuilder fill an EventLog from the tape file. It
 * resolves each event's values so that repeated object ids share one TraceElement. Calls to
 * runtime Metadata methods are turned into side tables (beans, contexts, property sources,
 * properties, proxy interfaces) instead of being kept as events. The remaining events form the
 * invocations list, which a second pass rewrites with the final value for each id and indexes into
 * lookup maps. SpringModel then receives all of these package-visible tables through this loader.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.nullness.NullnessUtil;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.FieldIdentifier;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.ResourceMonitor;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.InvalidTraceMessage;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.ris.printer.TraceIndex;
import com.zalviren.cover.ris.runtime.Metadata;
import com.zalviren.cover.ris.runtime.exceptions.ClassFileLimitException;
import com.zalviren.cover.ris.runtime.exceptions.InvalidRecordingException;
import com.zalviren.cover.ris.runtime.recording.Recording;
import com.zalviren.cover.ris.runtime.recording.RecordingHeader;
import com.zalviren.cover.ris.runtime.trace.tape.TapeFileReader;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;

final class TraceLoader2 {

  private static final Logger LOGGER = LoggerFactory.getLogger(TraceLoader2.class);

  static {
    // Runs only when assertions are enabled. It ties the string suffix that load uses to find
    // Metadata methods to the real class name, so a moved or renamed Metadata class fails here
    // instead of matching nothing.
    assert Metadata.class.getName().endsWith("cover.ris.runtime.Metadata")
        : "Metadata class should have name suffix cover.ris.runtime.Metadata, but got "
            + Metadata.class.getName();
  }

  /**
   * Supplies the header, the member index and the tape reader, and appears in the log messages of
   * load and readMembers.
   */
  final Recording reader;
  /**
   * Holds the events that survive Metadata filtering, in tape order. Each event's start field is
   * set to its position in this list.
   */
  final List<Event> invocations;
  /**
   * Maps each method to its records in tape order. It is filled only in the second pass of load,
   * after every value has been looked up.
   */
  final Map<MethodIdentifier, List<InvocationRecord>> invocationMap;
  /**
   * Maps a returned value to the records that returned it. Invocation results, no-caller markers
   * and exceptional records are left out.
   */
  final Map<TraceElement, List<InvocationRecord>> returnValueMap;
  /**
   * Maps an array element to the records whose returned array holds it at any nesting depth.
   * Elements that are invocations or no-caller markers are skipped.
   */
  final Map<TraceElement, List<InvocationRecord>> returnArrayMap;
  /**
   * Maps the non-null result of a MethodInvocation to those invocations, in tape order.
   */
  final Map<TraceElement, List<MethodInvocation>> thisUseMap;
  /**
   * Maps the non-null result of a FieldAssignment to those assignments.
   */
  final Map<TraceElement, List<FieldAssignment>> putFieldMap;
  /**
   * Maps the owner object from the third argument of a staticFinalField call to one
   * FieldIdentifier per call. Repeated calls add duplicates.
   */
  final Map<TraceElement, List<FieldIdentifier>> instanceMethodCalls;
  /**
   * Maps a context to its bean values in insertion order. springContextRefresh adds an empty set,
   * so a context with no beans still appears here.
   */
  final Map<TraceElement, Set<TraceElement>> contextBeans;
  /**
   * Maps both the bean value and any non-null aopTarget to the same Bean, so its size can exceed
   * the number of beans.
   */
  final Map<TraceElement, Bean> beanMap;
  /**
   * Maps a context to one Advisor per springPropertySource call, in call order.
   */
  final Map<TraceElement, List<Advisor>> springPropertySources;
  /**
   * Maps the proxy class name to its interface names, both passed through ClassNames.toBinaryName.
   * A later call for the same class replaces the earlier entry.
   */
  final Map<String, String[]> proxyInterfaceMap;
  /**
   * Maps the first argument of newObjectNoInit to its ClassValue. The last call for an object
   * wins.
   */
  final Map<TraceElement, ClassValue> constructorArguments;
  /**
   * Maps a property name to the value a matched condition tested. A later outcome for the same
   * property overwrites the earlier one.
   */
  final Map<String, String> conditionalProperties;
  private static final Pattern CONDITIONAL_PROPERTY_PATTERN = Pattern
      .compile("@ConditionalOnProperty [(](?<property>[^)=]*)(=(?<value>[^)]*))?[)] matched");
  /**
   * Holds only placeholders whose recorded value was non-null.
   */
  final Map<String, String> placeholderProperties;
  /**
   * Keeps the last value recorded per name; the same holds for systemEnvironmentVariables.
   */
  final Map<String, String> systemProperties;
  final Map<String, String> systemEnvironmentVariables;
  /**
   * Set in load before readMembers runs; readMembers asserts it is non-null.
   */
  TraceIndex memberIndex;
  RecordingHeader.Header traceHeader;

  /**
   * Set to true in readMembers when tape reading stops with a ClassFileLimitException, and false
   * otherwise.
   */
  boolean traceCorrupted;

  /**
   * Maps an object id to its canonical value. This is the first ObjectIdValue seen for the id,
   * replaced whenever a ConstructorInvocation with the same hash is processed.
   */
  private final Map<Integer, TraceElement> valuesById;

  /**
   * These twelve fields are filled by findMetadataMethod in load before any event is processed.
   * Each holds the TraceIndex instance for one Metadata method name.
   */
  private MethodIdentifier staticFinalFieldMethod;
  private MethodIdentifier currentWorkingDirectoryMethod;
  private MethodIdentifier proxyInterfacesMethod;
  private MethodIdentifier newObjectNoInitMethod;
  private MethodIdentifier springContextRefreshMethod;
  private MethodIdentifier springBeanMethod;
  private MethodIdentifier springPropertySourceMethod;
  private MethodIdentifier springPropertyPlaceholderMethod;
  private MethodIdentifier staticInitializerMethod;
  private MethodIdentifier springOnPropertyConditionMethod;
  private MethodIdentifier systemPropertyMethod;
  private MethodIdentifier systemEnvironmentVariableMethod;

  /**
   * Only creates the Recording and empty tables; reading starts in load with readHeader.
   */
  public TraceLoader2(Path tracePath) {
    reader = new Recording(tracePath);
    invocations = new ArrayList<>();

    // Initialize maps with a reasonable capacity and load factor to avoid resizing.
    invocationMap = new LinkedHashMap<>(5_000_000, 0.6f);
    returnValueMap = new LinkedHashMap<>();
    returnArrayMap = new LinkedHashMap<>();
    thisUseMap = new LinkedHashMap<>();
    putFieldMap = new LinkedHashMap<>();
    instanceMethodCalls = new LinkedHashMap<>();
    contextBeans = new LinkedHashMap<>();
    beanMap = new LinkedHashMap<>();
    springPropertySources = new LinkedHashMap<>();
    proxyInterfaceMap = new LinkedHashMap<>();
    constructorArguments = new LinkedHashMap<>();
    traceCorrupted = false;

    valuesById = new LinkedHashMap<>();

    conditionalProperties = new LinkedHashMap<>();
    placeholderProperties = new LinkedHashMap<>();
    systemProperties = new LinkedHashMap<>();
    systemEnvironmentVariables = new LinkedHashMap<>();
  }

  /**
   * Runs the whole load and returns a SpringModel built over this loader. An invalid header
   * becomes a BaseException with an InvalidTraceMessage, and other IOExceptions propagate. A
   * ClassFileLimitException while reading the tape does not fail the load.
   */
  public final SpringModel load(ClassLoader testClassLoader) throws IOException {
    // Checked only with assertions enabled. A second call would otherwise append to tables that
    // already hold data.
    assert invocations.isEmpty() : "This object cannot be reused";
    LOGGER.info("Loading the trace file '{}'...", reader);

    try {
      traceHeader = reader.readHeader();
    } catch (InvalidRecordingException e) {
      throw new BaseException(new InvalidTraceMessage(e.recordingPath, e.reason));
    }

    ResourceMonitor.logUsage();
    // The index must exist before the Metadata lookups below and before readMembers, which asserts
    // it is set.
    memberIndex = new TraceIndex(reader);
    ResourceMonitor.logUsage();

    // Keyed by the simple method name. The filter uses the same suffix the static block checks.
    Map<String, MethodIdentifier> metadataMethods = memberIndex
        .getMethods()
        .stream()
        .filter(methodKey -> methodKey.className.endsWith("cover.ris.runtime.Metadata"))
        .collect(StreamCollectors.toMap(
            methodSignature -> methodSignature.methodName,
            methodSignature -> methodSignature));
    staticFinalFieldMethod = findMetadataMethod(metadataMethods, "staticFinalField");
    currentWorkingDirectoryMethod = findMetadataMethod(
        metadataMethods, "currentWorkingDirectory");
    proxyInterfacesMethod = findMetadataMethod(metadataMethods, "proxyInterfaces");
    newObjectNoInitMethod = findMetadataMethod(metadataMethods, "newObjectNoInit");
    springContextRefreshMethod = findMetadataMethod(
        metadataMethods, "springContextRefresh");
    springBeanMethod = findMetadataMethod(metadataMethods, "springBean");
    springOnPropertyConditionMethod = findMetadataMethod(metadataMethods,
        "springOnPropertyCondition");
    springPropertyPlaceholderMethod = findMetadataMethod(metadataMethods,
        "springPropertyPlaceholder");
    springPropertySourceMethod = findMetadataMethod(metadataMethods, "springPropertySource");
    systemPropertyMethod = findMetadataMethod(metadataMethods, "systemProperty");
    systemEnvironmentVariableMethod = findMetadataMethod(metadataMethods,
        "systemEnvironmentVariable");
    // "<clinit>" is the JVM name of a static initializer. It is looked up so the loop below can
    // recognise a Metadata static initializer and keep it.
    staticInitializerMethod = findMetadataMethod(metadataMethods,
        "<clinit>");

    // Must run after the identifier lookups above, because the loop that follows compares each
    // event's method against them.
    EventLog eventLog = readMembers();

    // Resolve the values of every recorded event and build the trace, leaving out the
    // calls to Metadata methods, which only carry information about the run.
    assert invocations.isEmpty() : String
        .format(
            "Expected empty trace but got one with size %d", invocations.size());
    assert invocationMap.isEmpty() : String
        .format(
            "Expected empty invocationMap but got one with size %d", invocationMap.size());
    assert returnValueMap.isEmpty() : String
        .format(
            "Expected empty returnValueMap but got one with size %d", returnValueMap.size());
    assert returnArrayMap.isEmpty() : String
        .format(
            "Expected empty returnArrayMap but got one with size %d", returnArrayMap.size());
    // Progress logging: for 800 events, reportChunkSize is 1 + 800 / 8 = 101, so usage is logged
    // at events 1, 101, 202, …, 707 and at 800.
    int indexSize = eventLog.invocationCount();
    if (indexSize == 0) {
      indexSize = 1;
    }
    int reportChunkSize = 1 + indexSize / 8;
    int invocationIndex = 0;
    // Every kept event is passed to record in tape order. The finally block drains whatever is
    // still on the stack.
    InvocationStack activeInvocations = new InvocationStack();
    try {
      for (Event invocation : eventLog) {
        invocationIndex++;
        if (invocationIndex % reportChunkSize == 0 || invocationIndex == 1
            || invocationIndex == indexSize) {
          ResourceMonitor.logUsage();
        }

        // A null result is skipped because resolveValue cannot take null.
        if (invocation.result != null) {
          invocation.result = resolveValue(invocation.result);
        }

        if (invocation instanceof InvocationRecord) {
          InvocationRecord invocationRecord = (InvocationRecord) invocation;
          // Arguments are replaced in place. Array arguments have their elements resolved
          // recursively.
          for (int ii = 0; ii < invocationRecord.arguments.length; ii++) {
            invocationRecord.arguments[ii] = resolveValue(invocationRecord.arguments[ii]);
          }

          if (invocation instanceof ConstructorInvocation) {
            // Constructor invocations are themselves values, registered under their id.
            ConstructorInvocation constructorInvocation = (ConstructorInvocation) invocation;
            // Map.put overwrites an ObjectIdValue registered earlier under the same id. The second
            // pass therefore maps earlier references to this constructor invocation as well.
            valuesById.put(constructorInvocation.hash, constructorInvocation);
          }
        } else {
          assert invocation instanceof FieldAssignment : String
              .format(
                  "Expected invocation of type PutFieldInvocation but got %s",
                  invocation.getClass().getName());
          FieldAssignment putFieldInvocation = (FieldAssignment) invocation;
          // The assigned value is resolved with no null check, so it must be non-null.
          putFieldInvocation.value = resolveValue(putFieldInvocation.value);
        }

        // An event with spoilt set to true is dropped from the tape after its data has been copied
        // into a side table.
        boolean spoilt = false;
        if (invocation instanceof InvocationRecord) {
          InvocationRecord invocationRecord = (InvocationRecord) invocation;
          // Signatures are compared with ==, so each branch below matches only when the record
          // holds the very MethodIdentifier instance looked up from memberIndex in load.
          if (invocationRecord.method.className.endsWith("cover.ris.runtime.Metadata")) {
            // This is potentially a call that should be handled as not a real invocation.
            if (invocationRecord.method == staticFinalFieldMethod) {
              // Record which objects the `static final` method was called on
              String declaringClass = requiredArgument(invocationRecord, 0, String.class);
              String fieldName = requiredArgument(invocationRecord, 1, String.class);
              TraceElement ownerObject = argumentValue(invocationRecord, 2, TraceElement.class);

              assert ownerObject != null : "Expected non-null value";

              FieldIdentifier staticFinalField = new FieldIdentifier(
                  ClassNames.toBinaryName(declaringClass),
                  fieldName);

              instanceMethodCalls.computeIfAbsent(ownerObject, (t) -> new ArrayList<>())
                  .add(staticFinalField);
              spoilt = true;
            } else if (invocationRecord.method == springBeanMethod) {
              // Prepare the resolved values

              String name = requiredArgument(invocationRecord, 0, String.class);
              ClassValue className = requiredArgument(invocationRecord, 1, ClassValue.class);
              TraceElement beanValue = requiredArgument(invocationRecord, 2, TraceElement.class);
              TraceElement aopTarget = argumentValue(invocationRecord, 3, TraceElement.class);
              // The Integer is unboxed, which requires that requiredArgument returned a non-null
              // value.
              int scopeIndex = requiredArgument(invocationRecord, 4, Integer.class);
              TraceElement sourceValue = argumentValue(invocationRecord, 5, TraceElement.class);
              ArrayValue advisors = requiredArgument(invocationRecord, 6, ArrayValue.class);
              TraceElement context = requiredArgument(invocationRecord, 7, TraceElement.class);

              assert sourceValue != null : "Expected non-null source";
              // A no-caller source is stored as null in the Bean.
              if (sourceValue.isNoCaller()) {
                sourceValue = null;
              }

              Bean.Scope scope = ExecutableLookup.scopeOf(scopeIndex);
              Bean bean = new Bean(name, className.className, scope, beanValue, aopTarget,
                  sourceValue, context, advisors.elements);

              assert beanValue != SpringModel.NULL_OBJECT : "Expected bean to not be null";
              // A second registration under the same bean value replaces the first Bean.
              // contextBeans keeps one entry per value per context.
              beanMap.put(beanValue, bean);
              contextBeans
                  .computeIfAbsent(context, (e) -> new LinkedHashSet<>())
                  .add(beanValue);

              assert aopTarget != null : "Expected non-null aopTarget";
              if (aopTarget != SpringModel.NULL_OBJECT) {
                // Put the post-processed bean, too, if one exists.
                beanMap.put(aopTarget, bean);
              }
              spoilt = true;
            } else if (invocationRecord.method == springContextRefreshMethod) {
              // Notify the fact that a new context exists.

              TraceElement context = requiredArgument(invocationRecord, 1, TraceElement.class);

              // Make sure a mapping exists in the context-bean map
              contextBeans.computeIfAbsent(context, (e) -> new LinkedHashSet<>());
              spoilt = true;
            } else if (invocationRecord.method == springPropertySourceMethod) {
              TraceElement context = requiredArgument(invocationRecord, 0, TraceElement.class);
              String name = requiredArgument(invocationRecord, 1, String.class);
              String source = requiredArgument(invocationRecord, 2, String.class);

              Advisor advisor = new Advisor(name, source);
              springPropertySources.computeIfAbsent(context, (e) -> new ArrayList<>())
                  .add(advisor);
              spoilt = true;
            } else if (invocationRecord.method == springPropertyPlaceholderMethod) {
              String name = requiredArgument(invocationRecord, 0, String.class);
              // The value is optional. A null value records nothing, where requiredArgument would
              // have thrown.
              String value = argumentValue(invocationRecord, 1, String.class);
              if (value != null) {
                placeholderProperties.put(name, value);
              }
              spoilt = true;
            } else if (invocationRecord.method == systemPropertyMethod) {
              String name = requiredArgument(invocationRecord, 0, String.class);
              String value = requiredArgument(invocationRecord, 1, String.class);
              systemProperties.put(name, value);
              spoilt = true;
            } else if (invocationRecord.method == systemEnvironmentVariableMethod) {
              String name = requiredArgument(invocationRecord, 0, String.class);
              String value = requiredArgument(invocationRecord, 1, String.class);
              systemEnvironmentVariables.put(name, value);
              spoilt = true;
            } else if (invocationRecord.method == springOnPropertyConditionMethod) {
              String outcome = requiredArgument(invocationRecord, 0, String.class);
              Matcher matcher = CONDITIONAL_PROPERTY_PATTERN.matcher(outcome);
              // Outcomes that do not match the pattern are still dropped from the tape, with
              // nothing recorded.
              if (matcher.matches()) {
                // A condition without an explicit value tests for "true".
                String actualValue = matcher.group("value");
                conditionalProperties
                    .put(matcher.group("property"), actualValue == null ? "true" : actualValue);
              }
              spoilt = true;
            } else if (invocationRecord.method == currentWorkingDirectoryMethod) {
              // Dropped from the tape without storing any data.
              spoilt = true;
            } else if (invocationRecord.method == proxyInterfacesMethod) {
              String proxyClass = requiredArgument(invocationRecord, 0, String.class);
              String[] interfaces = requiredArgument(invocationRecord, 1, String[].class);
              // Example: a proxy with interfaces ["a.B", "a.C"] is stored under its converted
              // class name with both names converted the same way.
              String[] proxiedInterfaces = Arrays.stream(interfaces)
                  .map(ClassNames::toBinaryName)
                  .toArray(String[]::new);
              assert proxiedInterfaces.length > 0 :
                  "Proxy class '" + proxyClass + "' has an empty list of proxied interfaces";
              proxyInterfaceMap.put(ClassNames.toBinaryName(proxyClass), proxiedInterfaces);
              spoilt = true;
            } else if (invocationRecord.method == newObjectNoInitMethod) {
              TraceElement objectId = requiredArgument(invocationRecord, 0, TraceElement.class);
              ClassValue constructorClass = requiredArgument(invocationRecord, 1, ClassValue.class);
              constructorArguments.put(objectId, constructorClass);
              spoilt = true;
            } else if (invocationRecord.method == staticInitializerMethod) {
              // Static initializers are kept in the trace as real invocations.
              spoilt = false;
            } else {
              // Thrown even with assertions disabled, so a trace carrying a Metadata method not
              // handled above stops the load.
              throw new AssertionError(
                  String.format("'%s': unknown Metadata method", invocationRecord.method.methodName));
            }
          }
        }

        if (!spoilt) {
          // The event-log index is fetched before the event joins invocations and is handed to the
          // stack along with it.
          long invocationIndexLong = eventLog.getIndex(invocation);
          invocation.start = invocations.size();
          invocations.add(invocation);

          // Now time to handle the operands and build up the operand stack.
          resolveUses(activeInvocations.record(invocation, invocationIndexLong));
        }
      }
    } finally {
      // Resolve whatever is still left on the stack, also when processing fails.
      resolveUses(activeInvocations.drainInvocations());
    }

    // Replace every object id by the value it was first seen with.
    int tapeSize;
    // Second pass: values resolved in the first pass may be ObjectIdValues whose id was later
    // rebound to a ConstructorInvocation, so each one is looked up again. ArrayValue results pass
    // through lookupValue unchanged and keep the elements resolveValue gave them.
    for (Event tapeEntry : invocations) {
      if (tapeEntry.result != null) {
        tapeEntry.result = lookupValue(tapeEntry.result);
      }

      if (tapeEntry instanceof InvocationRecord) {
        InvocationRecord record = (InvocationRecord) tapeEntry;
        for (int ii = 0; ii < record.arguments.length; ii++) {
          record.arguments[ii] = lookupValue(record.arguments[ii]);
        }

        if (tapeEntry instanceof MethodInvocation) {
          MethodInvocation invocation = (MethodInvocation) tapeEntry;
          // Only MethodInvocations carry a returnValue, which resolveUses has already resolved
          // once.
          invocation.returnValue = lookupValue(invocation.returnValue);
        }
      } else {
        assert tapeEntry instanceof FieldAssignment : String
            .format(
                "Expected invocation instanceof PutFieldInvocation but got %s",
                tapeEntry.getClass().getName());
        FieldAssignment putFieldInvocation = (FieldAssignment) tapeEntry;
        putFieldInvocation.value = lookupValue(putFieldInvocation.value);
      }
    }

    tapeSize = invocations.size();
    if (tapeSize == 0) {
      tapeSize = 1;
    }
    // For 60 kept events, reportChunkSize is 1 + 60 / 6 = 11, so usage is logged at events 1, 11,
    // 22, 33, 44, 55 and 60.
    reportChunkSize = 1 + tapeSize / 6;
    int index = 0;
    for (Event item : invocations) {
      index++;
      if (index % reportChunkSize == 0 || index == 1
          || index == tapeSize) {
        ResourceMonitor.logUsage();
      }
      if (item instanceof InvocationRecord) {
        InvocationRecord record = (InvocationRecord) item;

        // Grouping follows tape order, so each list matches the order of the calls in the trace.
        invocationMap.computeIfAbsent(record.method, (k) -> new ArrayList<>()).add(record);

        if (item instanceof MethodInvocation && item.result != null) {
          MethodInvocation methodInvocation = (MethodInvocation) item;
          thisUseMap.computeIfAbsent(item.result, (k) -> new ArrayList<>())
              .add(methodInvocation);
        }

        TraceElement result = record.getResult();
        // Only values a caller actually received are indexed. Invocation results, no-caller
        // markers and results of exceptional records are skipped.
        if (!result.isInvocation() && !result.isNoCaller() && !record.isExceptional()) {
          returnValueMap.computeIfAbsent(result, (k) -> new ArrayList<>()).add(record);
        }

        // If result is an array, store its elements.
        if (result instanceof ArrayValue) {
          // Array elements are indexed whether or not the array itself was indexed above.
          recordArrayUse((ArrayValue) result, record);
        }

      } else {
        assert item instanceof FieldAssignment : String
            .format(
                "Expected invocation instanceof PutFieldInvocation but got %s",
                item.getClass().getName());
        FieldAssignment putFieldInvocation = (FieldAssignment) item;
        // Assignments with a null result are left out of putFieldMap but remain in invocations.
        if (item.result != null) {
          putFieldMap.computeIfAbsent(item.result, (k) -> new ArrayList<>())
              .add(putFieldInvocation);
        }
      }
    }

    LOGGER.info(
        "Trace loaded: {} threads active, {} methods invoked, {} fields set, {}/{} known methods/fields, {} calls, {} objects with instance-method calls, {} static final field objects, {} objects returned, {} Spring contexts, {} Spring beans/ctx",
        eventLog.threadCount(),
        invocationMap.size(),
        putFieldMap.size(),
        memberIndex.getMethods().size(),
        memberIndex.getFields().size(),
        invocations.size(),
        thisUseMap.size(),
        instanceMethodCalls.size(),
        returnValueMap.size(),
        contextBeans.size(),
        beanMap.size() / Math.max(1, contextBeans.size()));

    // The model receives the loader itself and so sees every table filled above.
    return new SpringModel(this, testClassLoader);
  }

  /**
   * Returns the identifier for a Metadata method name. With assertions disabled a missing name
   * returns null, and the matching branch in load then never fires.
   */
  private static MethodIdentifier findMetadataMethod(Map<String, MethodIdentifier> metadataMethods,
      String methodName) {
    MethodIdentifier methodSignature = metadataMethods.get(methodName);
    assert methodSignature != null : "Metadata method '" + methodName +
        "' not found in the method map";
    return methodSignature;
  }

  /**
   * Reads the trace records into an event log; a corrupted trace is used up to the damaged record.
   */
  private EventLog readMembers() throws IOException {
    // Asserts that load has not yet filled the tables, because readMembers runs before any of
    // them.
    assert thisUseMap.isEmpty() : String
        .format(
            "Expected thisUse map to be empty but got size %d", thisUseMap.size());
    EventLog eventLog = new EventLog();
    assert memberIndex != null : "Expected non-null memberMap";
    // The TapeBuilder gets the event log and the member index, and the records read by fileReader
    // pass through it into eventLog.
    TapeBuilder tapeBuilder = new TapeBuilder(eventLog, memberIndex);

    // Records read before a ClassFileLimitException stay in the event log, so loading continues
    // with the intact prefix.
    try (TapeFileReader fileReader = reader.openTapeReader(tapeBuilder)) {
      fileReader.read();
    } catch (ClassFileLimitException corruption) {
      // The message reports the exception's major field as the record number and its position as
      // an eight-digit hex byte offset.
      String message = String.format(
          "Unable load the trace '%s': file corrupted at record %d, byte offset 0x%08x.",
          reader.getDirectory(),
          corruption.major, corruption.position);
      LOGGER.warn(message);

      // Calculate how much of the trace was intact.
      LOGGER.warn(
          "Ignoring the problem and using only {}% of the trace, this will negatively impact test "
              + "coverage.",
          (int) (corruption.position * 100.0f / (corruption.length == 0 ? 1 : corruption.length)));
      traceCorrupted = true;
      // Cleanup.
      tapeBuilder.clear();
    }

    return eventLog;
  }

  /**
   * Resolves the returnValue of each MethodInvocation in the list. Other record types are left
   * unchanged.
   */
  private void resolveUses(List<InvocationRecord> invocations) {

    for (InvocationRecord invocation : invocations) {
      if (invocation instanceof MethodInvocation) {
        MethodInvocation methodInvocation = (MethodInvocation) invocation;
        methodInvocation.returnValue = resolveValue(methodInvocation.returnValue);
      }
    }

  }

  /**
   * Canonicalises a value in place and returns it. The first ObjectIdValue per id becomes the
   * registered value, and every later one with that id is replaced by it. A null value is not
   * accepted: it reaches the last branch and fails there, which is why callers null-check results.
   */
  private TraceElement resolveValue(TraceElement value) {

    if (value instanceof ObjectValue
        || value instanceof ConstructorInvocation
        || value instanceof ClassValue) {
      // This is not a problem, it has already been resolved.
    } else if (value instanceof ObjectIdValue) {
      // Reuse the value already known under this id; otherwise this is its first occurrence.
      ObjectIdValue objectId = (ObjectIdValue) value;
      TraceElement valueById = valuesById.get(objectId.id);
      if (valueById != null) {
        value = valueById;
      } else {
        valuesById.put(objectId.id, value);
      }
    } else {
      assert value instanceof ArrayValue : String
          .format(
              "Expected value instanceof ArrayValue but got %s",
              value.getClass().getName());
      // Resolve the elements of the array.
      ArrayValue arrayValue = (ArrayValue) value;
      // Elements are rewritten in place, so nested arrays are resolved to any depth.
      for (int ii = 0; ii < arrayValue.elements.length; ii++) {
        arrayValue.elements[ii] = resolveValue(arrayValue.elements[ii]);
      }
    }

    return value;
  }

  /**
   * Used in the second pass. Every value except an ObjectIdValue is returned as is, and an
   * ObjectIdValue is swapped for the value registered under its id.
   */
  private TraceElement lookupValue(TraceElement value) {
    if (!(value instanceof ObjectIdValue)) {
      return value;
    }

    ObjectIdValue id = (ObjectIdValue) value;

    value = valuesById.get(id.id);
    // resolveValue registered every id when it was first seen.
    assert value != null : String.format("OID %08x should have already been seen", id.id);

    return value;
  }

  /**
   * Walks nested arrays depth-first and indexes every leaf element that is neither a no-caller
   * marker nor an invocation. Every leaf is mapped to the same record.
   */
  private void recordArrayUse(ArrayValue array, InvocationRecord record) {
    for (TraceElement entry : array.elements) {
      if (entry.isNoCaller()) {
        continue;
      }

      if (entry instanceof ArrayValue) {
        recordArrayUse(((ArrayValue) entry), record);
      } else if (!entry.isInvocation()) {
        returnArrayMap.computeIfAbsent(entry, (k) -> new ArrayList<>()).add(record);
      }
    }
  }

  /**
   * Converts a recorded value to the Java type a Metadata argument expects. TraceElement,
   * ArrayValue and ClassValue are returned as is. A Java array type gets a new array filled from
   * the ArrayValue elements. Any other type unwraps the ObjectValue, and a null value inside it
   * gives null.
   */
  @Nullable
  private static <T> T convertValue(TraceElement value, Class<T> argumentType) {
    if (argumentType == TraceElement.class
        || argumentType == ArrayValue.class
        || argumentType == ClassValue.class) {
      @SuppressWarnings("unchecked")
      T result = (T) value;
      return result;
    } else if (argumentType.isArray()) {
      assert value instanceof ArrayValue : String
          .format(
              "Expected value instanceof ArrayValue but got %s",
              value.getClass().getName());
      @SuppressWarnings("unchecked")
      Class<Object> componentType =
          (Class<Object>) NullnessUtil.castNonNull(argumentType.getComponentType());
      ArrayValue arrayValue = (ArrayValue) value;
      // For String[], each element is converted with the String class. For a primitive component
      // such as int, elements are converted as Integer and Array.set unboxes them.
      Object array = Array.newInstance(componentType, arrayValue.length);
      Class<?> elementClass = ReflectionUtils.box(componentType);
      for (int ii = 0; ii < arrayValue.elements.length; ii++) {
        TraceElement elementValue = NullnessUtil.castNonNull(arrayValue.elements[ii]);
        Object converted = convertValue(elementValue, elementClass);
        Array.set(array, ii, converted);
      }
      @SuppressWarnings("unchecked")
      T result = (T) array;
      return result;
    } else {
      assert value instanceof ObjectValue : String
          .format(
              "Expected value instanceof ImmediateValue but got %s",
              value.getClass().getName());
      ObjectValue objectValue = (ObjectValue) value;
      Object containedValue = objectValue.value;
      if (containedValue == null) {
        return null;
      }
      // Unless the instrumentation is completely broken, there is no chance for this check to fail.
      assert containedValue.getClass() == argumentType : containedValue.getClass().getName()
          + "should be " + argumentType.getName();
      @SuppressWarnings("unchecked")
      T result = (T) containedValue;
      return result;
    }
  }

  /**
   * Returns the converted argument at the given index, which must be below the argument count. The
   * result may be null.
   */
  @Nullable
  private static <T> T argumentValue(InvocationRecord entry, int argument, Class<T> argumentType) {
    int argumentCount = entry.arguments.length;
    assert argumentCount > argument : argumentCount + " should be at least " + (argument + 1);
    TraceElement value = entry.arguments[argument];
    return convertValue(value, argumentType);
  }

  /**
   * Like argumentValue, but a null result throws an AssertionError even with assertions disabled.
   * When TraceElement is requested, a no-caller marker throws as well. ArrayValue and ClassValue
   * are not checked for that marker.
   */
  @SuppressWarnings("NullAway")
  private <T> T requiredArgument(InvocationRecord entry, int argument, Class<T> argumentType) {
    T result = argumentValue(entry, argument, argumentType);
    if (result == null || (argumentType == TraceElement.class
        && ((TraceElement) result).isNoCaller())) {
      throw new AssertionError(
          "Argument " + argument + " of metadata method " + entry.method + " was null");
    }
    return result;
  }
}
