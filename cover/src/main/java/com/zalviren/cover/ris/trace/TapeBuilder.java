/*
 * Turns the method and field records of one trace tape into events and adds each one to an event
 * log along with its caller index. visitRecord resolves the method id through the trace index,
 * renames generated classes, converts the receiver, arguments and result, and builds a
 * MethodInvocation or ConstructorInvocation; visitSimpleRecord does the same for field writes.
 * Values are converted by convertValue, which reuses one element per object id, constant and class
 * name, so repeated references yield the same instance. beginTape expects an empty log and no
 * object ids seen yet.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.FieldIdentifier;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.ris.printer.ProgressReporter;
import com.zalviren.cover.ris.printer.TraceIndex;
import com.zalviren.cover.ris.runtime.MethodId;
import com.zalviren.cover.ris.runtime.trace.tape.ArrayRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ClassRecord;
import com.zalviren.cover.ris.runtime.trace.tape.ReferenceRecord;
import com.zalviren.cover.ris.runtime.trace.tape.TapeValue;
import com.zalviren.cover.ris.runtime.trace.tape.ValueRecord;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Builds the event log from the records of a trace tape */
class TapeBuilder extends ProgressReporter {
  private final EventLog eventLog;
  private final TraceIndex symbols;
  /**
   * Interning maps hold constants by value, class names by raw record text and object ids by id;
   * they live as long as the builder does.
   */
  private final Map<Object, ObjectValue> constants;
  private final Map<String, ClassValue> classNames;
  private final Map<Integer, ObjectIdValue> unknowns;

  /** Cache of remapped signatures for methods of generated classes (names containing "$$"). */
  private final Map<MethodIdentifier, MethodIdentifier> expandedMethods;

  public TapeBuilder(EventLog eventLog, TraceIndex symbols) {
    super();
    this.eventLog = eventLog;
    this.symbols = symbols;
    this.constants = new LinkedHashMap<>();
    this.classNames = new LinkedHashMap<>();
    this.unknowns = new LinkedHashMap<>();
    this.expandedMethods = new LinkedHashMap<>();

    // A null constant maps to SpringModel.NULL_OBJECT rather than a new ObjectValue, since
    // LinkedHashMap accepts a null key.
    constants.put(null, SpringModel.NULL_OBJECT);
  }

  @Override
  public final void beginTape(long loadedBytes) {
    super.beginTape(loadedBytes);
    // A builder serves one tape; a second tape on the same builder fails these assertions, when
    // they are enabled, once events or ids have been recorded.
    assert eventLog.invocationCount() == 0 :
            String.format("Expected 0 invocations but got %d", eventLog.invocationCount());
    assert unknowns.isEmpty() :
            String.format("Expected empty map of unknowns but got map with %d elements", unknowns.size());
  }

  public final void clear() {
  }

  /**
   * Converts a record from the tape into a record in that can be assembled into a statement
   * returning or continuing execution.
   */
  public final void visitRecord(
      final int threadId,
      final long sequence,
      final long caller,
      final int methodId,
      final int flags,
      final TapeValue result,
      @Nullable final ReferenceRecord ownerValue,
      final TapeValue[] argumentValues) {
    MethodIdentifier template = symbols.getMethod(methodId);
    // An unknown id stops the tape with an IllegalArgumentException that shows the id as eight hex
    // digits.
    if (template == null) {
      throw new IllegalArgumentException(
          String.format("Unknown method id %08x", methodId));
    }
    MethodIdentifier method = maybeRemap(template);

    MethodId memberInfo = symbols.getInfo(methodId);
    assert memberInfo != null : "Expected non-null memberId";
    assert memberInfo.kind.isExecutable() : "Method invocation needs to call a method: " + memberInfo;

    // Arguments are converted once, before the kind is known, since both branches use them.
    final TraceElement[] convertedArgs = convertValues(argumentValues);
    InvocationRecord invocation;
    switch (memberInfo.kind) {
      case CLINIT:
      case METHOD:
        // Convert the result
        TraceElement convertedResult = convertValue(result);

        TraceElement owner = null;
        // The receiver is converted only for instance members that have one recorded; static calls
        // keep null.
        if (!memberInfo.isStatic && ownerValue != null) {
          owner = convertValue(ownerValue);
        }
        // Position fields are set to 0; the receiver goes into the result slot and the converted
        // result into returnValue.
        invocation =
            new MethodInvocation(
                0, 0, 0, threadId, sequence, method, owner, convertedArgs, convertedResult, flags);
        break;

      case CTOR:
        assert ownerValue != null : "Constructor '" + method.className + method.descriptor + "' called but no OID recorded";

        // The recorded object id of the new instance becomes its hash, which drives its
        // description.
        invocation =
            new ConstructorInvocation(
                0, 0, 0, threadId, sequence, method, convertedArgs, ownerValue.id, flags);
        break;

      default:
        throw new AssertionError("Unhandled record kind: " + memberInfo.kind);
    }

    // caller is stored against the event so getIndex can return it later.
    eventLog.add(invocation, caller);
  }

  /**
   * Remaps the class name of a method of a generated class to the name without the proxy suffix
   */
  private MethodIdentifier remapName(MethodIdentifier method) {
    String className = ExecutableLookup.stripProxySuffix(method.className);
    return MethodIdentifier.of(className, method.methodName, method.descriptor);
  }

  private MethodIdentifier maybeRemap(MethodIdentifier template) {
    // Only names containing $$ are remapped, and results are cached by the original identifier, so
    // each such method is stripped once.
    return template.className.contains("$$")  ? expandedMethods.computeIfAbsent(template, this::remapName) : template;
  }

  private ClassValue wrapName(String className) {
    // remap class name to name without ProxySuffix
    return new ClassValue(ExecutableLookup.stripProxySuffix(className));
  }

  /**
   * Converts a field record into a {@link FieldAssignment}.
   */
  public final void visitSimpleRecord(
      final int threadId,
      final long sequence,
      final long caller,
      final int fieldId,
      @Nullable final ReferenceRecord owner,
      final TapeValue value) {
    // Field ids go through the same index as method ids, and an unknown one throws as in
    // visitRecord.
    FieldIdentifier field = symbols.getField(fieldId);
    if (field == null) {
      throw new IllegalArgumentException(String.format("Unknown field index %08x", fieldId));
    }

    MethodId memberInfo = symbols.getInfo(fieldId);
    assert memberInfo != null : "Expected non-null memberId";
    assert memberInfo.kind.isField() :
        "Field assignment records need to be associated with fields: " + memberInfo;

    // Owner of the field, unless it is static
    TraceElement ownerValue = null;
    if (!memberInfo.isStatic && owner != null) {
      ownerValue = convertValue(owner);
    }

    // Convert the value
    final TraceElement rValue = convertValue(value);
    FieldAssignment invocation =
        new FieldAssignment(0, 0, 0, threadId, sequence, field, ownerValue, rValue);
    eventLog.add(invocation, caller);
  }

  /**
   * Converts an array of tape values into an array of trace elements.
   */
  private TraceElement[] convertValues(TapeValue[] tapeValues) {
    TraceElement[] converted = new TraceElement[tapeValues.length];
    for (int i = 0; i < tapeValues.length; i++) {
      converted[i] = convertValue(tapeValues[i]);
    }
    return converted;
  }

  private TraceElement convertValue(TapeValue value) {
    if (value instanceof ReferenceRecord) {
      ReferenceRecord unknown = (ReferenceRecord) value;
      // There is one ObjectIdValue per object id, so every reference to the same object shares an
      // element.
      return unknowns.computeIfAbsent(unknown.id, ObjectIdValue::new);
    }
    if (value instanceof ValueRecord) {
      ValueRecord constant = (ValueRecord) value;
      return constants.computeIfAbsent(constant.value, ObjectValue::new);
    }
    if (value instanceof ArrayRecord) {
      ArrayRecord array = (ArrayRecord) value;
      // Arrays are not interned: each one gets a new ArrayValue with recursively converted
      // elements and the recorded trueLength.
      TraceElement[] componentValues = convertValues(array.elements);
      return new ArrayValue(array.trueLength, componentValues);
    }
    // Any other value must be a ClassRecord. Without assertions, the cast below throws
    // ClassCastException instead.
    assert value instanceof ClassRecord :
        String.format("Expected tapeValue to be of type ClassRecord but got %s", value.getClass().getName());
    ClassRecord cls = (ClassRecord) value;
    // The cache is keyed by the raw text, while the stored ClassValue carries the name with the
    // proxy suffix stripped.
    return classNames.computeIfAbsent(cls.text, this::wrapName);
  }
}
