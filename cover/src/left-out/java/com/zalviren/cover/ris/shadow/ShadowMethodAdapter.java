/*
 * Rewrites one method's bytecode as an ASM advice adapter so that, at run time, the method's
 * entry, each normal return and each thrown exception are reported to AgentRuntime together with
 * shadow objects for the receiver, the arguments and the result. The constructor records the
 * method's flags. visitCode seeds the Invocation local for constructors, and onDelayedCall sees
 * the delayed super or this constructor call and sets callsSuperInit and superIsObject. onEntered
 * reads those two flags, decides doEnterExit, creates the receiver's shadow local, calls an enter
 * hook, stores the returned Invocation and opens a try range. onMethodExit reports each return
 * from that local, and visitMaxs closes the range with a catch-all handler that reports the
 * exception and rethrows it. Independent of that flow, flags on the class visitor switch on narrow
 * hooks around particular JDK and library calls.
 */
package com.zalviren.cover.ris.shadow;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.AgentRuntime;
import com.zalviren.cover.ris.runtime.MethodState;
import com.zalviren.cover.ris.runtime.classinfo.ClassFilter;
import com.zalviren.cover.ris.runtime.classinfo.ClassIdentity;
import com.zalviren.cover.ris.runtime.shadow.Invocation;
import com.zalviren.cover.ris.runtime.shadow.ObjectId;
import com.zalviren.cover.ris.runtime.shadow.Shadow;
import com.zalviren.cover.ris.runtime.shadow.Shadowable;
import com.zalviren.cover.ris.runtime.util.Log;
import com.zalviren.cover.ris.runtime.util.Names;
import com.zalviren.cover.ris.runtime.util.ObjectSet;
import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.cover.ris.instrument.DelayingAdviceAdapter;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.GeneratorAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;
import com.zalviren.shaded.org.objectweb.asm.commons.TryCatchBlockSorter;

import java.lang.reflect.Field;

import javax.annotation.Nullable;

/**
 * Instruments the method by adding code to trace and replace return values.
 */
public final class ShadowMethodAdapter extends DelayingAdviceAdapter {

  /**
   * Resolved from its internal name instead of from a class literal. Only staticFinalField and the
   * two property hooks are invoked on this type; every other hook is invoked on runtimeType.
   */
  private static Type metadataType = Type.getObjectType("com/zalviren/cover/ris/runtime/Metadata");
  private static Type runtimeType = Type.getType(AgentRuntime.class);
  private static Type objectType = Type.getType(Object.class);
  private static Type throwableType = Type.getType(Throwable.class);

  /**
   * ObjectId is the wrapper built around values whose class has kind PRISTINE or NONE. Shadowable
   * is the interface on which the use and storage accessors are invoked for kind INTERFACE.
   */
  public static final Type shadowType = Type.getType(Shadow.class);
  public static final Type nonShadowType = Type.getType(ObjectId.class);
  public static final Type valueWrapperType = Type.getType(Shadowable.class);

  private static Type shadowKindType = Type.getType(ShadowKind.class);
  private static Type invocationType = Type.getType(Invocation.class);
  private static Type methodInfoType = Type.getType(MethodState.class);
  private static Type methodInfoArrayType = Type.getType(MethodState[].class);

  /**
   * Descriptors of the runtime hooks, parsed in the static block. The rewritten code calls each of
   * them as a static method, so every parameter list must match exactly what is on the operand
   * stack at the call site.
   */
  private static final Method onEnterInitMethod;
  private static final Method onEnterInstanceMethod;
  private static final Method onEnterStaticMethod;
  private static final Method onReturnMethod;
  private static final Method onReturnNonShadowMethod;
  private static final Method onReturnArrayMethod;
  private static final Method onReturnDynamicMethod;
  private static final Method onReturnVoidMethod;
  private static final Method onThrowMethod;
  private static final Method onLambdaDefineMethod;
  private static final Method onGetInterfaces0Method;
  private static final Method onGetDeclaredFieldsMethod;
  private static final Method onFieldSetMethod;
  private static final Method onGetSecurityManagerMethod;
  private static final Method onDefineModuleMethod;
  private static final Method onFinishRefreshMethod;
  private static final Method onPropertyConditionMethod;
  private static final Method propertyPlaceholderMethod;
  private static final Method onSystemPropertiesMethod;
  private static final Method onSystemEnvironmentVariablesMethod;
  private static final Method staticFinalFieldMethod;
  private static final Method setRetransformedShadowMethod;
  private static final Method getRetransformedUsageShadowMethod;
  private static final Method getRetransformedStorageShadowMethod;
  private static final Method getUsageShadowAtRuntimeMethod;
  private static final Method getStorageShadowAtRuntimeMethod;
  private static final Method dropRetransformedShadowMethod;
  /**
   * Shadow's one-argument constructor; onEntered calls it with `this` to create a fresh shadow for
   * a new object.
   */
  private static final Method shadowConstructor;
  private static Method noInitConstructionMethod;
  private static Method noInitConstructionOwnerMethod;

  /**
   * Same descriptor as shadowConstructor, but used to construct the ObjectId wrapper around a
   * value that gets no shadow.
   */
  public static final Method objectConstructor;
  public static final Method getUseShadowMethod;
  public static final Method getStorageShadowMethod;
  /**
   * Name of the public static Shadow field that constructors write before the real shadow exists;
   * the static block checks that it exists.
   */
  public static final String dummyFieldName;
  public static final Method readResolveMethod;
  /**
   * Declared types whose values skip the per-kind choice in shadowValueOfKind and go through
   * getUsageShadowAtRuntime instead.
   */
  private static final ObjectSet<String> exemptSuperTypes;

  /**
   * Source of everything known about the enclosing class: its shadow kind, its filter, its
   * transformer and the flags that select the special hooks.
   */
  private final ShadowClassVisitor classVisitor;
  private final Type ownerType;
  private final String ownerName;
  @Nullable private final ClassLoader ownerClassLoader;
  private final String methodName;
  private final boolean isStatic;
  private final boolean isClassInitializer;
  private final boolean isConstructor;
  private final boolean isReadResolve;
  /**
   * Both labels bracket the original method body for the catch-all handler; tryEndLabel also marks
   * where that handler begins.
   */
  private final Label tryStartLabel;
  private final Label tryEndLabel;

  /**
   * Slot of the Invocation returned by the enter hook, or -1 until getInvocationLocal allocates
   * it.
   */
  private int invocationLocal;
  /**
   * Slot holding the receiver's Shadow once onEntered has created or loaded it; stays -1 for
   * static methods and when nothing is traced.
   */
  private int shadowLocal;
  /**
   * True when the delayed constructor call targets another class (a super call) rather than this
   * class (a this(...) call).
   */
  private boolean callsSuperInit;
  private boolean superIsObject;
  /**
   * Decided once in onEntered; when false, no enter hook, return hook or exception handler is
   * emitted.
   */
  private boolean doEnterExit;
  /**
   * Set only when doEnterExit is true. Its methodId indexes AgentRuntime.members in the generated
   * code.
   */
  @Nullable private MethodState methodInfo;

  static {
    String shadowClassName = Shadow.class.getName();
    String invocationClassName = Invocation.class.getName();
    String methodInfoClassName = MethodState.class.getName();
    String fieldClassName = Field.class.getName();
    String shadowKindClassName = ShadowKind.class.getName();

    // ASM's Method.getMethod parses "returnType name (argTypes)". A simple name without a dot,
    // such as Object, String, Class or SecurityManager, resolves to java.lang, while the other
    // types are spelled out with fully qualified names.
    onEnterInitMethod = Method.getMethod(
      invocationClassName + " onEnterInit (" + methodInfoClassName + ", " + shadowClassName + ", Object[])");
    onEnterInstanceMethod = Method.getMethod(
      invocationClassName + " onEnterInstanceMethod (" + methodInfoClassName + ", " + shadowClassName + ", Object[])");
    onEnterStaticMethod = Method.getMethod(
      invocationClassName + " onEnterStaticMethod (" + methodInfoClassName + ", Object[])");

    onReturnMethod = Method.getMethod(
      "void onReturn (" + shadowClassName + ", " + invocationClassName + ")");
    onReturnNonShadowMethod = Method.getMethod(
      "void onReturnNonShadow (Object, " + invocationClassName + ")");
    onReturnArrayMethod = Method.getMethod(
      "void onReturnArray (Object[], " + invocationClassName + ")");
    onReturnDynamicMethod = Method.getMethod(
      "void onReturnDynamic (Object, " + invocationClassName + ")");
    onReturnVoidMethod = Method.getMethod(
      "void onReturnVoid (" + invocationClassName + ")");
    onThrowMethod = Method.getMethod(
      "void onThrow (" + shadowClassName + ", " + invocationClassName + ")");

    onLambdaDefineMethod = Method.getMethod("byte[] onLambdaDefine (Class, byte[])");
    onGetInterfaces0Method = Method.getMethod("Class[] onJavaLangClassGetInterfaces0 (Class[])");
    onGetDeclaredFieldsMethod = Method.getMethod(
      fieldClassName + "[] onJavaLangClassGetDeclaredFields (" + fieldClassName + "[])");
    onFieldSetMethod = Method.getMethod(
      "void onJavaLangReflectFieldSet (" + fieldClassName + ", " + shadowClassName + ", Object)");
    onGetSecurityManagerMethod = Method.getMethod(
      "SecurityManager onJavaLangSystemGetSecurityManager (SecurityManager)");
    onDefineModuleMethod = Method.getMethod(
      "Object onJdkInternalModuleModulesDefineModule (Object)");
    noInitConstructionMethod =
      Method.getMethod(
        "void onNoInitObjectConstruction (Object)");
    noInitConstructionOwnerMethod =
      Method.getMethod(
        "void onNoInitObjectConstruction (Object, " + shadowKindClassName + ")");
    onFinishRefreshMethod = Method.getMethod(
      "void onSpringAbstractApplicationContextFinishRefresh (Object)");
    onPropertyConditionMethod = Method.getMethod(
      "void springOnPropertyCondition (String)");
    propertyPlaceholderMethod = Method.getMethod(
      "void springPropertyPlaceholder (String, String)");
    onSystemPropertiesMethod = Method.getMethod(
      "void onSystemProperties ()");
    onSystemEnvironmentVariablesMethod = Method.getMethod(
      "void onSystemEnvironmentVariables ()");
    staticFinalFieldMethod = Method.getMethod(
      "void staticFinalField (String, String, Object)");
    setRetransformedShadowMethod = Method.getMethod(
      "void setRetransformedShadow (Object, " + shadowClassName + ")");
    getRetransformedUsageShadowMethod = Method.getMethod(shadowClassName + " getRetransformedUsageShadow (Object)");
    getRetransformedStorageShadowMethod = Method.getMethod(shadowClassName + " getRetransformedStorageShadow (Object)");
    dropRetransformedShadowMethod = Method.getMethod(
      "void dropRetransformedShadow (Object)");
    getUsageShadowAtRuntimeMethod = Method.getMethod("Object getUsageShadowAtRuntime (Object)");
    getStorageShadowAtRuntimeMethod = Method.getMethod(shadowClassName + " getStorageShadowAtRuntime (Object)");

    shadowConstructor = Method.getMethod("void <init> (Object)");
    objectConstructor = Method.getMethod("void <init> (Object)");

    // Names of the accessors that instrumented classes implement through Shadowable; the use
    // accessor returns Object and the storage accessor returns Shadow.
    String useShadowName = "$__getUseShadow";
    String storageShadowName = "$__getStorageShadow";
    getUseShadowMethod = Method.getMethod("Object " + useShadowName + " ()");
    getStorageShadowMethod = Method.getMethod(shadowClassName + " " + storageShadowName + " ()");
    readResolveMethod = Method.getMethod("Object readResolve ()");

    dummyFieldName = "DUMMY";
    // Fails class initialisation at once if Shadow has no public field of this name, because
    // generated code reads it with GETSTATIC.
    try {
      Shadow.class.getField(dummyFieldName);
    } catch (NoSuchFieldException ex) {
      throw new AssertionError(ex);
    }

    exemptSuperTypes = new ObjectSet<>();
    exemptSuperTypes.add("java/lang/Object");
    exemptSuperTypes.add("java/io/Serializable");
    exemptSuperTypes.add("java/lang/reflect/Type");
    exemptSuperTypes.add("java/lang/reflect/GenericDeclaration");
    exemptSuperTypes.add("java/lang/reflect/AnnotatedElement");
  }

  /**
   * Tells onMethodExit which return hook fits the value left on the stack: SHADOW goes to
   * onReturn, NON_SHADOW to onReturnNonShadow, SHADOW_ARRAY to onReturnArray, and ANY to
   * onReturnDynamic.
   */
  private enum ReturnKind {
    SHADOW, NON_SHADOW, SHADOW_ARRAY, ANY
  }

  /**
   * Only records flags here; no code is emitted. isReadResolve holds only when the class visitor
   * reports Serializable and the name and descriptor match exactly. Both locals start at -1 so
   * later steps can tell whether they were allocated.
   */
  public ShadowMethodAdapter(
    ShadowClassVisitor classVisitor,
    TryCatchBlockSorter methodVisitor,
    int access,
    String methodName,
    String methodDescriptor) {

    super(ASM9, methodVisitor, access, methodName, methodDescriptor);
    this.classVisitor = classVisitor;
    ownerName = classVisitor.classInfo.internalName;
    ownerClassLoader = classVisitor.classInfo.loader;
    ownerType = Type.getObjectType(classVisitor.classInfo.internalName);
    this.methodName = methodName;
    isStatic = (access & ACC_STATIC) != 0;
    isClassInitializer = isStatic && methodName.equals("<clinit>");
    isConstructor = methodName.equals("<init>");
    isReadResolve = classVisitor.implementsSerializable && isReadResolve(methodName, methodDesc);

    tryStartLabel = new Label();
    tryEndLabel = new Label();

    invocationLocal = -1;
    shadowLocal = -1;

    callsSuperInit = false;
    superIsObject = false;
    doEnterExit = false;
    methodInfo = null;
  }

  /**
   * The seed is written only for constructors, only when the filter instruments constructors, and
   * only when the class visitor's access value is at most 50.
   */
  @Override
  public final void visitCode() {
    super.visitCode();
    boolean instrumentConstructors = classVisitor.filter.instrumentConstructors;
    if (classVisitor.access > 50 || !this.isConstructor || !instrumentConstructors) {
      return;
    }
    // create a dummy invocation to give to the first field access before the super() call
    push((String) null);
    // Allocating the slot here means onEntered's later getInvocationLocal(false) reuses this same
    // index, so any code that runs before the enter hook reads null from it rather than an
    // undefined local.
    storeLocal(getInvocationLocal(false));
  }

  /**
   * Only class initialisers are changed. The hook is emitted after the original instruction, so
   * the GETSTATIC reads back the value that was just stored.
   */
  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    super.visitFieldInsn(opcode, owner, name, descriptor);
    if (!isClassInitializer) {
      return;
    }

    switch (opcode) {
      case Opcodes.PUTSTATIC:
        Type fieldType = Type.getType(descriptor);
        // Only stores to this class's own fields are reported, and Names.isExemptType filters out
        // some field types. For example, PUTSTATIC Foo.cache in Foo.<clinit> is followed by
        // staticFinalField("Foo", "cache", Foo.cache).
        if (owner.equals(ownerName) && !Names.isExemptType(fieldType)) {
          push(ownerName);
          push(name);
          getStatic(ownerType, name, fieldType);
          invokeStatic(metadataType, staticFinalFieldMethod);
        }
        return;
      default:
        return;
    }
  }

  @Override
  public final void visitMethodInsn(
    int opcode, String owner, String name, String descriptor, boolean isInterface) {

    // Runs before the original call is emitted, so it can rewrite the arguments already on the
    // stack: ..., receiver, Class, byte[], Object[].
    if (classVisitor.isLambdaMetafactory && opcode == INVOKEVIRTUAL) {
      if (owner.endsWith("/misc/Unsafe") && name.equals("defineAnonymousClass")) {
        ShadowMethodAdapter methodVisitor = this;
        assert Type.getArgumentTypes(descriptor).length == 3
          : String.format("Expected 3 arguments but got %d", Type.getArgumentTypes(descriptor).length);
        assert Type.getArgumentTypes(descriptor)[1].equals(Type.getType(byte[].class))
          : String.format(
          "Expected the second type argument to be byte[] but got %s", Type.getArgumentTypes(descriptor)[1]);

        Log.trace("transformer:  instrumenting ad-hoc transformation of lambda classes");
        // The three arguments are popped into locals in reverse order. onLambdaDefine(cls, data)
        // returns replacement bytes, and the swap turns ..., receiver, newBytes, cls into ...,
        // receiver, cls, newBytes before args is reloaded. The original call therefore defines the
        // class from whatever bytes the hook returned.
        int cls = methodVisitor.newLocal(Type.getType(Class.class));
        int data = methodVisitor.newLocal(Type.getType(byte[].class));
        int args = methodVisitor.newLocal(Type.getType(Object[].class));
        methodVisitor.storeLocal(args);
        methodVisitor.storeLocal(data);
        methodVisitor.storeLocal(cls);
        methodVisitor.loadLocal(cls);
        methodVisitor.loadLocal(data);
        methodVisitor.invokeStatic(runtimeType, ShadowMethodAdapter.onLambdaDefineMethod);
        methodVisitor.loadLocal(cls);
        methodVisitor.swap();
        methodVisitor.loadLocal(args);
      }
    }

    // Captured before delegating, so the constructor-call branch at the end sees the entry state
    // as it was before this instruction was handled.
    boolean enteredMethod = methodEntered;
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

    // Both hooks in this block are emitted after the original call and take its array result from
    // the stack, leaving their own returned array in its place.
    if (this.classVisitor.isClassClass) {
      if (name.equals("getInterfaces0")) {
        ShadowMethodAdapter methodVisitor = this;
        assert Type.getArgumentTypes(descriptor).length == 0
          : String.format("Expected 0 arguments but got %d", Type.getArgumentTypes(descriptor).length);
        assert Type.getReturnType(descriptor).getSort() == Type.ARRAY
          : String.format("Expected array return type but got %s", Type.getReturnType(descriptor));
        assert Type.getReturnType(descriptor).getElementType().equals(Type.getType(Class.class))
          : String.format(
          "Expected return type to be array of Class but got array of %s",
          Type.getReturnType(descriptor).getElementType());
        methodVisitor.invokeStatic(runtimeType, ShadowMethodAdapter.onGetInterfaces0Method);
      }
      // privateGetDeclaredFields is hooked only when it is called from getDeclaredFields or
      // privateGetPublicFields.
      if (name.equals("privateGetDeclaredFields") &&
        (methodName.equals(("getDeclaredFields")) || methodName.equals(("privateGetPublicFields")))) {
        ShadowMethodAdapter methodVisitor = this;
        assert Type.getArgumentTypes(descriptor).length == 1
          : String.format("Expected 1 argument but got %d", Type.getArgumentTypes(descriptor).length);
        assert Type.getReturnType(descriptor).getSort() == Type.ARRAY
          : String.format("Expected array return type but got %s", Type.getReturnType(descriptor));
        assert Type.getReturnType(descriptor).getElementType().equals(Type.getType(Field.class))
          : String.format(
          "Expected return type to be array of Field but got array of %s",
          Type.getReturnType(descriptor).getElementType());
        methodVisitor.invokeStatic(runtimeType, onGetDeclaredFieldsMethod);
      }
    }

    // Emitted after each FieldAccessor set call inside the Field class. The enclosing method's own
    // two parameters, the target object and the new value, are reused, so nothing the set call
    // consumed has to be preserved.
    if (classVisitor.isReflectField && owner.endsWith("/reflect/FieldAccessor") && name.startsWith("set")) {
      ShadowMethodAdapter methodVisitor = this;
      Type[] argTypes = methodVisitor.getArgumentTypes();
      assert (argTypes.length == 2) : String.format("Expected 2 parameter types but got %d", argTypes.length);
      assert (argTypes[0].equals(ShadowMethodAdapter.objectType))
        : String.format("Expected first parameter to be Object but got %s", argTypes[0]);

      methodVisitor.loadThis();
      methodVisitor.loadArg(0);
      // The target object is turned into its storage Shadow at run time, because its class is not
      // known while the code is generated.
      methodVisitor.invokeStatic(runtimeType, ShadowMethodAdapter.getStorageShadowAtRuntimeMethod);
      methodVisitor.loadArg(1);  // a non-primitive is shadowed, a primitive boxed for the call
      methodVisitor.shadowValueOnStack(argTypes[1], true);
      methodVisitor.invokeStatic(runtimeType, ShadowMethodAdapter.onFieldSetMethod);
    }

    // Reports `this` after the finishRefresh call has returned.
    if (classVisitor.isSpringApplicationContext && opcode == INVOKEVIRTUAL && name.equals("finishRefresh") &&
      owner.endsWith("/AbstractApplicationContext")) {
      ShadowMethodAdapter methodVisitor = this;
      methodVisitor.loadThis();
      methodVisitor.invokeStatic(runtimeType, ShadowMethodAdapter.onFinishRefreshMethod);
    }
    // The result of determineOutcome stays on the stack for the original code; only its toString
    // text is passed to the hook.
    if (classVisitor.isOnPropertyCondition && opcode == INVOKESPECIAL && name.equals("determineOutcome")) {
      ShadowMethodAdapter methodVisitor = this;
      methodVisitor.dup();
      methodVisitor.invokeVirtual(ShadowMethodAdapter.objectType, Method.getMethod("String toString ()"));
      methodVisitor.invokeStatic(ShadowMethodAdapter.metadataType, ShadowMethodAdapter.onPropertyConditionMethod);
    }

    // Applies only to constructor calls made after entry, such as `new X(...)`. It expects the
    // object left on the stack by the NEW, DUP, INVOKESPECIAL sequence. The target's shadow kind
    // decides whether that object's field is set to null or its retransformed shadow is dropped.
    if (enteredMethod && opcode == INVOKESPECIAL && name.equals("<init>")) {
      // constructors not delayed
      String ownerInternalName = ownerName;
      String ownerMethodName = methodName;
      String ownerMethodDesc = methodDesc;
      String targetInternalName = owner;
      if (ClassFilter.isInstrumentable(ownerInternalName, ownerMethodName, targetInternalName)) {
        ClassIdentity identity = ClassIdentity.resolve(targetInternalName, ownerClassLoader);
        ShadowKind kind = Transformer.getInstance().getShadowKind(identity);
        Type targetType = Type.getObjectType(targetInternalName);
        ShadowKind targetKind = kind;
        Type targetInternalClassType = targetType;
        ShadowMethodAdapter interceptor = this;

        // For every kind that keeps the shadow in a field, the field is set to null on a copy of
        // the reference, and the original reference stays on the stack for the caller's code.
        switch (targetKind) {
          case NONE:
          case PRISTINE:
            // no shadow needed.
            return;
          case INTERFACE:
            return;
          case SUPER_RETRANSFORMED:
          case SUPER_NOSHADOW:
          case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
          case INHERITS:
          case INHERITS_IMPLEMENTS_RETRANSFORMED:
            interceptor.dup();
            interceptor.visitInsn(Opcodes.ACONST_NULL);
            interceptor.putField(targetInternalClassType, "$__coverShadow", ShadowMethodAdapter.shadowType);
            return;
          case RETRANSFORMED_CLASS:
          case RETRANSFORMED_INTERFACE:
            interceptor.dup();
            interceptor.invokeStatic(runtimeType, ShadowMethodAdapter.dropRetransformedShadowMethod);
            return;
          default:
            throw new AssertionError("Unhandled shadow kind: " + interceptor.classVisitor.kind);
        }
      }
    }
  } // visitMethodInsn()

  /**
   * At a return the stack is [result]. After dup, loadArg(0) and swap it is [result, key, result],
   * so the hook receives (key, result) and the result is still there for the return instruction.
   */
  private void emitPropertyPlaceholder() {
    dup();
    loadArg(0);
    swap();
    invokeStatic(metadataType, propertyPlaceholderMethod);
  }

  /**
   * ownerName is the class targeted by the delayed constructor call. superIsObject and
   * callsSuperInit are read later by onEntered and toString, and nothing else sets them. For a
   * this(...) call callsSuperInit is false, so no DUMMY is written.
   */
  @Override
  protected final void onDelayedCall(final String ownerName) {
    superIsObject = ownerName.equals("java/lang/Object");
    callsSuperInit = !ownerName.equals(this.ownerName);
    if (callsSuperInit) {
      ShadowMethodAdapter methodVisitor = this;
      assert methodVisitor.isConstructor : String.format("Expected this to be a constructor but got %s", methodVisitor.ownerName);
      // store the DUMMY shadow in the field where the shadow kind requires it
      switch (methodVisitor.classVisitor.kind) {
        case RETRANSFORMED_CLASS:
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
        case INHERITS:
        case PRISTINE:
        case NONE:
          // no shadow needed
          break;
        // SUPER_RETRANSFORMED always gets the DUMMY. The two SUPER_NOSHADOW kinds get it only when
        // the class visitor reports that the superclass is not Object.
        case SUPER_RETRANSFORMED:
          methodVisitor.loadThis();
          methodVisitor.getStatic(ShadowMethodAdapter.shadowType, ShadowMethodAdapter.dummyFieldName, ShadowMethodAdapter.shadowType);
          methodVisitor.putField(methodVisitor.ownerType, "$__coverShadow", ShadowMethodAdapter.shadowType);
          break;
        case SUPER_NOSHADOW:
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
          if (methodVisitor.classVisitor.isSuperObject()) {
            return;
          }
          methodVisitor.loadThis();
          methodVisitor.getStatic(ShadowMethodAdapter.shadowType, ShadowMethodAdapter.dummyFieldName, ShadowMethodAdapter.shadowType);
          methodVisitor.putField(methodVisitor.ownerType, "$__coverShadow", ShadowMethodAdapter.shadowType);
          break;
        case INTERFACE:
        case RETRANSFORMED_INTERFACE:
          throw new RuntimeException("interface with constructor, illegal .class file?");
        default:
          throw new AssertionError("Unhandled case");
      }
    }
  }

  /**
   * Exclusion checks run in a fixed order, and the first match wins: synthetic, abstract, the
   * ClassFilter reason, readResolve, and then the constructor or method filter. The reason string
   * only goes into the trace log.
   */
  @Override
  protected final void onEntered() {
    ShadowMethodAdapter methodAdapter = this;
    String reason = "synthetic";
    if ((methodAccess & ACC_SYNTHETIC) != 0) {
      methodAdapter.doEnterExit = false;
      reason = reason;
    } else if ((methodAccess & ACC_ABSTRACT) != 0) {
      methodAdapter.doEnterExit = false;
      reason = "abstract method";
    } else {
      boolean isSerializableOwner = methodAdapter.classVisitor.isSerializableOwner;
      boolean publicAccess = (methodAdapter.methodAccess & ACC_PUBLIC) != 0;
      boolean privateAccess = (methodAdapter.methodAccess & ACC_PRIVATE) != 0;
      // A method of a Serializable owner counts as accessible unless it is private; for other
      // owners it must be public. For example, a package-private method passes in a Serializable
      // class but is ignored as "inaccessible" otherwise.
      boolean includeAccess = (isSerializableOwner && !privateAccess) || (!isSerializableOwner && publicAccess);
      String excludedReason = ClassFilter.excludedReason(
        isSerializableOwner, methodAdapter.ownerName, methodAdapter.methodName, methodAdapter.methodDesc);

      if (excludedReason != null) {
        methodAdapter.doEnterExit = false;
        reason = excludedReason;
      } else if (methodAdapter.isReadResolve) {
        methodAdapter.doEnterExit = false;
        reason = "readResolve() on Serializable class";
      } else if (methodAdapter.isConstructor) {
        boolean instrumentConstructors = methodAdapter.classVisitor.filter.instrumentConstructors;
        if (!instrumentConstructors) {
          methodAdapter.doEnterExit = false;
          reason = methodAdapter.classVisitor.filter.reason;
        } else {
          // A constructor that is not accessible is still traced when it calls a superclass
          // constructor, unless that superclass is Object and AgentConfig.mockingEnabled is false.
          // Constructors that delegate to this(...) are skipped.
          if (includeAccess) {
            methodAdapter.doEnterExit = true;
            reason = null;
          } else if (!methodAdapter.callsSuperInit) {
            methodAdapter.doEnterExit = false;
            reason = "inaccessible (calls sibling)";
          } else if (methodAdapter.superIsObject && !AgentConfig.mockingEnabled) {
            methodAdapter.doEnterExit = false;
            reason = "inaccessible (super Object)";
          } else {
            methodAdapter.doEnterExit = true;
            reason = null;
          }
        }
      } else {
        boolean instrumentMethods = methodAdapter.classVisitor.filter.instrumentMethods;
        if (!instrumentMethods) {
          methodAdapter.doEnterExit = false;
          reason = methodAdapter.classVisitor.filter.reason;
        } else {
          if (includeAccess) {
            // always included
            methodAdapter.doEnterExit = true;
            reason = null;
          } else {
            methodAdapter.doEnterExit = false;
            reason = "inaccessible";
          }
        }
      }
    }

    // registerMember returns the MethodState whose methodId the enter call below uses to index
    // AgentRuntime.members. The logged idx is a separate method index printed in hex.
    if (methodAdapter.doEnterExit) {
      methodAdapter.methodInfo = AgentRuntime.registerMember(
        methodAdapter.ownerName, methodAdapter.methodName, methodAdapter.methodDesc, methodAdapter.isStatic);
      int methodIndex = methodAdapter.methodInfo.method.index;
      Log.trace("transformer: method: '%s%s': idx %x", methodAdapter.methodName, methodAdapter.methodDesc, methodIndex);
    } else {
      Log.trace("transformer: method: '%s%s': ignored: %s", methodAdapter.methodName, methodAdapter.methodDesc, reason);
    }

    // Runs even when doEnterExit is false. For the kinds that carry a shadow it passes `this` and
    // the class's kind to onNoInitObjectConstruction at the start of readResolve.
    if (isReadResolve) {
      ShadowMethodAdapter methodVisitor = this;
      switch (methodVisitor.classVisitor.kind) {
        case RETRANSFORMED_INTERFACE:
        case INTERFACE:
        case NONE:
        case PRISTINE:
          break;
        case RETRANSFORMED_CLASS:
        case INHERITS:
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
        case SUPER_RETRANSFORMED:
        case SUPER_NOSHADOW:
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
          emitShadowKindInit(methodVisitor, methodVisitor.classVisitor.kind);
          break;
        default:
          throw new AssertionError("Unhandled shadow kind: " + methodVisitor.classVisitor.kind);
      }
    }

    // Replaces the DUMMY written in onDelayedCall with a real Shadow built from `this`. Each
    // branch that creates or reads a shadow also keeps it in shadowLocal, so the block below does
    // not load it a second time.
    if (callsSuperInit) {
      ShadowMethodAdapter methodVisitor = this;
      assert methodVisitor.isConstructor : String.format("Expected this to be a constructor but got %s", methodVisitor.ownerName);
      // shadow kind decides, if shadow needs non-DUMMY init
      switch (methodVisitor.classVisitor.kind) {
        // No field is written for this kind; the shadow is only registered through
        // setRetransformedShadow.
        case RETRANSFORMED_CLASS:
          // shadow needed with non-DUMMY init
          methodVisitor.newInstance(ShadowMethodAdapter.shadowType);
          methodVisitor.dup();
          methodVisitor.loadThis();
          methodVisitor.invokeConstructor(ShadowMethodAdapter.shadowType, ShadowMethodAdapter.shadowConstructor);
          methodVisitor.shadowLocal = methodVisitor.newLocal(ShadowMethodAdapter.shadowType);
          methodVisitor.storeLocal(methodVisitor.shadowLocal);
          methodVisitor.loadThis();
          methodVisitor.loadLocal(methodVisitor.shadowLocal);
          methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.setRetransformedShadowMethod);
          break;
        case RETRANSFORMED_INTERFACE:
        case INTERFACE:
          throw new RuntimeException("interface with constructor, illegal .class file?");
        case INHERITS_IMPLEMENTS_RETRANSFORMED:
          // the shadow is read from the field and registered
          methodVisitor.loadThis();
          methodVisitor.getField(methodVisitor.ownerType, "$__coverShadow", ShadowMethodAdapter.shadowType);
          methodVisitor.shadowLocal = methodVisitor.newLocal(ShadowMethodAdapter.shadowType);
          methodVisitor.storeLocal(methodVisitor.shadowLocal);
          methodVisitor.loadThis();
          methodVisitor.loadLocal(methodVisitor.shadowLocal);
          methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.setRetransformedShadowMethod);
          break;
        case INHERITS:
        case PRISTINE:
        case NONE:
          // no shadow needed
          break;
        // These kinds both store the new shadow in $__coverShadow and register it; SUPER_NOSHADOW
        // below only stores it.
        case SUPER_RETRANSFORMED:
        case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
          // shadow needed with non-DUMMY init
          methodVisitor.newInstance(ShadowMethodAdapter.shadowType);
          methodVisitor.dup();
          methodVisitor.loadThis();
          methodVisitor.invokeConstructor(ShadowMethodAdapter.shadowType, ShadowMethodAdapter.shadowConstructor);
          methodVisitor.shadowLocal = methodVisitor.newLocal(ShadowMethodAdapter.shadowType);
          methodVisitor.storeLocal(methodVisitor.shadowLocal);
          methodVisitor.loadThis();
          methodVisitor.loadLocal(methodVisitor.shadowLocal);
          methodVisitor.putField(methodVisitor.ownerType, "$__coverShadow", ShadowMethodAdapter.shadowType);
          methodVisitor.loadThis();
          methodVisitor.loadLocal(methodVisitor.shadowLocal);
          methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.setRetransformedShadowMethod);
          break;
        case SUPER_NOSHADOW:
          // shadow needed with non-DUMMY init (no retransformed behaviour)
          methodVisitor.newInstance(ShadowMethodAdapter.shadowType);
          methodVisitor.dup();
          methodVisitor.loadThis();
          methodVisitor.invokeConstructor(ShadowMethodAdapter.shadowType, ShadowMethodAdapter.shadowConstructor);
          methodVisitor.shadowLocal = methodVisitor.newLocal(ShadowMethodAdapter.shadowType);
          methodVisitor.storeLocal(methodVisitor.shadowLocal);
          methodVisitor.loadThis();
          methodVisitor.loadLocal(methodVisitor.shadowLocal);
          methodVisitor.putField(methodVisitor.ownerType, "$__coverShadow", ShadowMethodAdapter.shadowType);
          break;
        default:
          throw new AssertionError("Unhandled case");
      }
    }

    // Reached with shadowLocal still -1 for instance methods, and for constructors whose kind
    // created no shadow above or that delegate to this(...). Every branch that does not throw
    // leaves one Shadow on the stack, and that value is stored into a new local.
    if (doEnterExit) {
      ShadowMethodAdapter methodAdapter2 = this;
      if (methodAdapter2.shadowLocal < 0 && !methodAdapter2.isStatic) {
        if (methodAdapter2.isConstructor) {
          // load the shadow of this object into a local
          switch (methodAdapter2.classVisitor.kind) {
            case RETRANSFORMED_CLASS:
              assert methodAdapter2.shadowLocal < 0 : String.format("Expected shadowLocalVariable < 0 but got %d", methodAdapter2.shadowLocal);
              methodAdapter2.loadThis();
              methodAdapter2.shadowInvokeReturn(methodAdapter2.ownerType, methodAdapter2.classVisitor.kind);
              break;
            case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
            case SUPER_NOSHADOW:
            case SUPER_RETRANSFORMED:
            case INHERITS_IMPLEMENTS_RETRANSFORMED:
              assert methodAdapter2.shadowLocal < 0 : String.format("Expected shadowLocalVariable < 0 but got %d", methodAdapter2.shadowLocal);
              methodAdapter2.loadThis();
              methodAdapter2.shadowInvokeReturn(methodAdapter2.ownerType, methodAdapter2.classVisitor.kind);
              break;
            case RETRANSFORMED_INTERFACE:
            case INTERFACE:
            case PRISTINE:
            case NONE:
              // no shadow -- this can't actually happen!
              throw new AssertionError("Broken logic in the method visitor");
            // For INHERITS the superclass constructor has already filled the field, so the field
            // is read directly.
            case INHERITS:
              methodAdapter2.loadThis();
              methodAdapter2.getField(methodAdapter2.ownerType, "$__coverShadow", ShadowMethodAdapter.shadowType);
              break;
            default:
              throw new AssertionError("Unhandled case");
          }
        } else {
          methodAdapter2.loadThis();
          methodAdapter2.shadowInvokeReturn(methodAdapter2.ownerType, methodAdapter2.classVisitor.kind);
        }
        methodAdapter2.shadowLocal = methodAdapter2.newLocal(ShadowMethodAdapter.shadowType);
        methodAdapter2.storeLocal(methodAdapter2.shadowLocal);
      }

      ShadowMethodAdapter methodAdapter1 = this;
      assert methodAdapter1.doEnterExit : "Expected doEnterExit to be true";
      assert methodAdapter1.isStatic || methodAdapter1.shadowLocal >= 0
        : String.format("Expected isStatic || shadowLocalVariable >= 0 but isStatic = %s and shadowLocalVariable = %d",
        methodAdapter1.isStatic, methodAdapter1.shadowLocal);

      Method enterMethod;
      if (methodAdapter1.isConstructor) {
        enterMethod = ShadowMethodAdapter.onEnterInitMethod;
      } else if (methodAdapter1.isStatic) {
        enterMethod = ShadowMethodAdapter.onEnterStaticMethod;
      } else {
        enterMethod = ShadowMethodAdapter.onEnterInstanceMethod;
      }

      // Builds the arguments of the enter hook: members[methodId], then the receiver's shadow for
      // instance methods and constructors, then the argument array. For example, a method (int,
      // String) passes a two-element Object[] holding the boxed int and whatever
      // shadowValueOnStack yields for the String. A method with no parameters passes null instead
      // of an empty array.
      methodAdapter1.getStatic(ShadowMethodAdapter.runtimeType, "members", ShadowMethodAdapter.methodInfoArrayType);
      methodAdapter1.push(methodAdapter1.methodInfo.methodId);
      methodAdapter1.arrayLoad(ShadowMethodAdapter.methodInfoType);
      if (!methodAdapter1.isStatic) {
        methodAdapter1.loadLocal(methodAdapter1.shadowLocal);
      }
      ShadowMethodAdapter methodVisitor1 = methodAdapter1;
      Type[] types = methodAdapter1.getArgumentTypes();
      if (types.length == 0) {
        methodVisitor1.push((String) null);
      } else {
        methodVisitor1.push(types.length);
        methodVisitor1.newArray(ShadowMethodAdapter.objectType);
        for (int i = 0; i < types.length; i++) {
          methodVisitor1.dup();
          methodVisitor1.push(i);
          methodVisitor1.loadArg(i);
          methodVisitor1.shadowValueOnStack(types[i], true);
          methodVisitor1.arrayStore(ShadowMethodAdapter.objectType);
        }
      }
      methodAdapter1.invokeStatic(ShadowMethodAdapter.runtimeType, enterMethod);
      // The returned Invocation is kept for the whole call, because every return hook and the
      // exception handler read it back from this slot.
      methodAdapter1.storeLocal(methodAdapter1.getInvocationLocal(false));

      ShadowMethodAdapter methodVisitor2 = this;
      assert methodVisitor2.doEnterExit : "Expected doEnterExit to be true";
      // The range opens only after the enter hook and the store, so an exception thrown by the
      // hook itself is not reported as a throw of the method. The handler catches every Throwable
      // and starts at tryEndLabel.
      methodVisitor2.visitTryCatchBlock(
        methodVisitor2.tryStartLabel, methodVisitor2.tryEndLabel, methodVisitor2.tryEndLabel, ShadowMethodAdapter.throwableType.getInternalName());
      methodVisitor2.mark(methodVisitor2.tryStartLabel);
    }

    // These hooks take no arguments, run on entry regardless of doEnterExit, and match by name
    // only. For example, getProperty, setProperty and getProperties all trigger
    // onSystemProperties.
    if (classVisitor.isSystemClass) {
      if (methodName.endsWith(("Property")) || methodName.endsWith(("Properties"))) {
        ShadowMethodAdapter methodVisitor = this;
        methodVisitor.invokeStatic(runtimeType, ShadowMethodAdapter.onSystemPropertiesMethod);
      }
      if (methodName.equals(("getenv"))) {
        ShadowMethodAdapter methodVisitor = this;
        methodVisitor.invokeStatic(runtimeType, ShadowMethodAdapter.onSystemEnvironmentVariablesMethod);
      }
    }
  } // onEntered()

  /**
   * getElementType returns the innermost component, so int[] and int[][] both count here, while
   * String[] and String[][] do not.
   */
  private static boolean isPrimitiveArray(Type returnType) {
    if (returnType.getSort() == Type.ARRAY
      && returnType.getElementType().getSort() != Type.ARRAY
      && returnType.getElementType().getSort() != Type.OBJECT) {
      return true;
    }
    return false;
  }

  /**
   * Trace on [array]: dup, arrayLength and dup give [array, n, n]. If n is 20, the comparison with
   * 16 fails, n is boxed and the array is dropped, leaving [Integer 20]. If n is 3, the extra
   * length is popped and [array] is left. A null array stays null.
   */
  private void emitArraySizeCheck() {
    // arrays of 16 or more elements are replaced by their boxed length
    guardNullThen(() -> {
      Label arraySmallLabel = new Label();
      Label endLabel = new Label();
      dup();
      arrayLength();
      dup();
      push(16);
      ifCmp(Type.INT_TYPE, LT, arraySmallLabel);
      valueOf(Type.INT_TYPE);
      swap();
      pop();
      goTo(endLabel);
      mark(arraySmallLabel);
      pop();
      mark(endLabel);
    });
  }

  /**
   * Replaces [array] with a new Object[] of the same length, in which each element has been
   * shadowed. Each dimension recurses at generation time and gets its own locals.
   */
  private void shadowArrayElements(Type elementType, final int dim) {
    Label nullLabel = new Label();
    Label loopStartLabel = new Label();
    Label loopEndLabel = new Label();

    int resultArrayLocal = newLocal(ShadowMethodAdapter.objectType);
    dup();
    ifNull(nullLabel);
    int orireturnLocal = newLocal(ShadowMethodAdapter.objectType);
    // Stack contains a copy of the original (multi-dim) array
    dup();
    storeLocal(orireturnLocal);
    dup();
    // Stack contains an original outer array and a copy of the original outer array
    arrayLength();
    dup();
    // Stack contains an original outer array, an outer array length and a copy of the outer array length
    newArray(ShadowMethodAdapter.objectType);
    // Stack contains an original outer array, an outer array length and a new uninitialized outer array
    storeLocal(resultArrayLocal);
    // Stack contains an original outer array and an outer array length
    int indexLocal = newLocal(Type.INT_TYPE);
    storeLocal(indexLocal);
    // Stack contains an original outer array
    mark(loopStartLabel);
    // The index starts at the length and is decremented before the test, so a length of 3 visits
    // indices 2, 1 and 0, then exits at -1; a length of 0 exits at once.
    iinc(indexLocal, -1);

    loadLocal(indexLocal);

    // Stack contains an original outer array and an index.
    ifZCmp(IFLT, loopEndLabel); // Jump to the end if the counter run out of the bounds.

    // Stack contains an original outer array.
    loadLocal(orireturnLocal);
    // Stack contains an original outer array and an original outer array.
    loadLocal(indexLocal);
    // Stack contains an original outer array, an original outer array and an index.
    arrayLoad(ShadowMethodAdapter.objectType);
    // Stack contains an original outer array and an original inner array (or element).
    if (dim > 1) {
      shadowArrayElements(elementType, dim - 1);
    } else {
      shadowValueOnStack(elementType, true);
    }

    // Stack contains an original outer array and a shadowed inner array (or element).
    int sreturnLocal = newLocal(ShadowMethodAdapter.objectType);
    storeLocal(sreturnLocal);
    // Stack contains an original outer array.
    loadLocal(resultArrayLocal);
    // Stack contains an original outer array and a shadowed outer array.
    loadLocal(indexLocal);
    // Stack contains an original outer array, a shadowed outer array and an index.
    loadLocal(sreturnLocal);
    // Stack contains an original outer array, a shadowed outer array, an index, and a shadowed inner array (or element).
    arrayStore(ShadowMethodAdapter.objectType);

    // Stack contains an original outer array.
    goTo(loopStartLabel);

    // On the null path the stack still holds the null original, and the result local is set to
    // null. Both paths then meet at loopEndLabel, where the original is popped and the result is
    // loaded.
    mark(nullLabel);
    push((Type) null);
    storeLocal(resultArrayLocal);

    mark(loopEndLabel);
    // Stack contains an original outer array.
    pop();
    loadLocal(resultArrayLocal);
  }

  /**
   * Replaces the value on top of the stack with what the runtime hooks receive and reports which
   * kind that is. Primitive arrays of any rank go through the size check; other arrays are
   * shadowed element by element; objects dispatch on their class's shadow kind. isNullSafe is
   * passed on only to shadowValueOfKind.
   */
  private ReturnKind shadowValueOnStack(final Type returnType, final boolean isNullSafe) {
    int sort = returnType.getSort();
    if (isPrimitiveArray(returnType)) {
      emitArraySizeCheck();
      return ReturnKind.NON_SHADOW;
    } else if (sort == Type.ARRAY) {
      // Strategy for arrays is to shadow elements individually
      int dimensions = returnType.getDimensions();
      shadowArrayElements(returnType.getElementType(), dimensions);
      return ReturnKind.SHADOW_ARRAY;
    } else if (sort == Type.OBJECT) {
      String internalName = returnType.getInternalName();
      // The kind depends on the declared class as resolved in the owner's class loader, not on the
      // object's class at run time.
      ClassIdentity identity = ClassIdentity.resolve(internalName, ownerClassLoader);
      ShadowKind kind = classVisitor.transformer.getShadowKind(identity);
      Type r2 = returnType;
      ShadowKind kind2 = kind;
      return shadowValueOfKind(r2, kind2, isNullSafe);
    } else {
      // primitive: just box it, i.e. use original value
      valueOf(returnType);
      return ReturnKind.NON_SHADOW;
    }
  }

  /**
   * Turns an object, in practice `this`, into its storage Shadow, whereas shadowValueOfKind yields
   * the usage shadow. No null guard is emitted, because the receiver is `this`. For the
   * field-based kinds, the field read comes from shadowValueOfKind called with isNullSafe false.
   */
  private void shadowInvokeReturn(final Type returnType, final ShadowKind kind) {
    assert returnType.getSort() == Type.OBJECT : String.format("Expected Object but got %s", returnType);
    switch (kind) {
      case RETRANSFORMED_CLASS:
      case RETRANSFORMED_INTERFACE:
        invokeStatic(runtimeType, getRetransformedStorageShadowMethod);
        return;
      case INTERFACE:
        invokeInterface(valueWrapperType, getStorageShadowMethod);
        assert getStorageShadowMethod.getReturnType().equals(shadowType)
          : String.format("Expected return type of method equal to %s but got %s", shadowType, getStorageShadowMethod.getReturnType());
        return;
      case SUPER_RETRANSFORMED:
      case SUPER_NOSHADOW:
      case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
      case INHERITS:
      case INHERITS_IMPLEMENTS_RETRANSFORMED:
        ReturnKind returned = shadowValueOfKind(returnType, kind, false);
        assert returned.equals(ReturnKind.SHADOW)
          : String.format("Expected returnedType of equal to %s but got %s", ReturnKind.SHADOW, returned);
        return;
      case PRISTINE:
      case NONE:
        throw new AssertionError("No method of this class was expected to receive invoke-return instrumentation");
      default:
        throw new AssertionError("Unhandled case");
    }
  }

  /**
   * Every branch consumes one object and leaves one value, and the returned kind describes that
   * value.
   */
  private ReturnKind shadowValueOfKind(final Type returnType, final ShadowKind kind, final boolean isNullSafe) {
    assert returnType.getSort() == Type.OBJECT : String.format("Expected Object but got %s", returnType);

    // shortcut for exempt super types
    if (exemptSuperTypes.contains(returnType.getInternalName())) {
      invokeStatic(runtimeType, getUsageShadowAtRuntimeMethod);
      return ReturnKind.ANY;
    }

    switch (kind) {
      case RETRANSFORMED_CLASS:
      case RETRANSFORMED_INTERFACE:
        // With isNullSafe, a null value becomes a null result without calling the accessor;
        // without it the accessor is called directly on the value.
        if (isNullSafe) {
          guardNullThen(() -> invokeStatic(runtimeType, getRetransformedUsageShadowMethod));
        } else {
          invokeStatic(runtimeType, getRetransformedUsageShadowMethod);
        }
        return ReturnKind.SHADOW;
      case INTERFACE:
        if (isNullSafe) {
          guardNullThen(() -> invokeInterface(valueWrapperType, getUseShadowMethod));
        } else {
          invokeInterface(valueWrapperType, getUseShadowMethod);
        }
        assert getUseShadowMethod.getReturnType().equals(objectType)
          : String.format("Expected Object return type but got %s", getUseShadowMethod.getReturnType());
        return ReturnKind.ANY;
      case SUPER_RETRANSFORMED:
      case SUPER_NOSHADOW:
      case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
      case INHERITS:
      case INHERITS_IMPLEMENTS_RETRANSFORMED:
        if (isNullSafe) {
          // protected: [returnValue]
          guardNullThen(() -> getField(returnType, "$__coverShadow", shadowType));
        } else {
          getField(returnType, "$__coverShadow", shadowType);
        }
        return ReturnKind.SHADOW;
      case PRISTINE:
      case NONE:
        // wrap value since we can't shadow it
        if (Transformer.isBoxedType(returnType.getClassName())) {
          // pristine java boxed value; accept the maybe null
          return ReturnKind.NON_SHADOW;
        }
        newInstance(nonShadowType);
        dupX1();
        swap();
        invokeConstructor(nonShadowType, objectConstructor);
        return ReturnKind.NON_SHADOW;
      default:
        throw new AssertionError("Unhandled case");
    }
  }

  /**
   * f must replace exactly one value on the stack with one value; both paths then leave exactly
   * one slot, so later code sees the same stack depth either way.
   */
  private void guardNullThen(Runnable f) {
    // protected: [object]
    dup();
    Label nullLabel = new Label();
    Label endLabel = new Label();
    ifNull(nullLabel);
    f.run();
    // protected: [objectShadow]
    goTo(endLabel);
    mark(nullLabel);
    pop(); // pop from dup'd value
    push((String) null);
    // protected: [nullResult]
    mark(endLabel);
  }

  /**
   * Called once for each return or throw instruction, with the opcode of that instruction. The
   * special hooks below run before the doEnterExit check, so they apply even to methods that are
   * not traced.
   */
  @Override
  protected final void onMethodExit(int opcode) {
    // The object created by newInstance is duplicated and reported, and the original stays on the
    // stack to be returned.
    if (classVisitor.isObjenesisInstantiator && methodName.equals("newInstance") && methodDesc.equals("()Ljava/lang/Object;")) {
      ShadowMethodAdapter methodVisitor = this;
      methodVisitor.dup();
      methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.noInitConstructionMethod);
    }

    if (classVisitor.isSystemClass && methodName.equals("getSecurityManager") && methodDesc.equals("()Ljava/lang/SecurityManager;")) {
      ShadowMethodAdapter methodVisitor = this;
      assert methodVisitor.getReturnType().equals(Type.getType(SecurityManager.class))
        : String.format("Expected return type to be SecurityManager but got %s", methodVisitor.getReturnType());
      // The returned SecurityManager is replaced with whatever the hook returns.
      methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.onGetSecurityManagerMethod);
    }

    // Skipped at ATHROW, where the value on top of the stack is the exception and not the resolved
    // string.
    if (classVisitor.isPlaceholdersResolver && methodName.equals("resolvePlaceholder") &&
      methodDesc.equals("(Ljava/lang/String;)Ljava/lang/String;") && ATHROW != opcode) {
      emitPropertyPlaceholder();
    }
    if (classVisitor.isPropertySourcesResolver && methodName.equals("getPropertyAsRawString") &&
      methodDesc.equals("(Ljava/lang/String;)Ljava/lang/String;") && ATHROW != opcode) {
      emitPropertyPlaceholder();
    }
    if (classVisitor.isModulesClass && methodName.equals("defineModule") &&
      methodDesc.equals("(Ljava/lang/ClassLoader;Ljava/lang/module/ModuleDescriptor;Ljava/net/URI;)Ljava/lang/Module;")) {
      ShadowMethodAdapter methodVisitor = this;
      assert methodVisitor.getReturnType().getInternalName().equals("java/lang/Module")
        : String.format("Expected return type to be java/lang/Module but got %s", methodVisitor.getReturnType());
      // The returned module is passed through the hook, and the hook's result takes its place on
      // the stack.
      methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.onDefineModuleMethod);
    }

    if (!doEnterExit) {
      return;
    }

    int returnOpcode = opcode;
    ShadowMethodAdapter methodVisitor = this;
    assert methodVisitor.doEnterExit : "Expected doEnterExit to be true";

    Method returnMethod;
    switch (returnOpcode) {
      case ARETURN:
      case IRETURN:
      case LRETURN:
      case DRETURN:
      case FRETURN:
        Type returnType = methodVisitor.getReturnType();
        assert returnType.getSort() != Type.METHOD : String.format("Expected non-method type but got %s", returnType);
        // The return value is copied first (dup2 for long and double, which take two slots), so
        // converting the copy leaves the original for the return instruction. For example, a long
        // result is duplicated, boxed to Long and reported through onReturnNonShadow.
        if (returnType.getSize() == 1) {
          methodVisitor.dup();
        } else {
          methodVisitor.dup2();
        }
        ReturnKind returned = methodVisitor.shadowValueOnStack(methodVisitor.getReturnType(), true);
        switch (returned) {
          case SHADOW:
            returnMethod = ShadowMethodAdapter.onReturnMethod;
            break;
          case NON_SHADOW:
            returnMethod = ShadowMethodAdapter.onReturnNonShadowMethod;
            break;
          case SHADOW_ARRAY:
            returnMethod = ShadowMethodAdapter.onReturnArrayMethod;
            break;
          case ANY:
            returnMethod = ShadowMethodAdapter.onReturnDynamicMethod;
            break;
          default:
            throw new AssertionError("Unhandled case: " + returned);
        }
        break;
      case RETURN:
        returnMethod = ShadowMethodAdapter.onReturnVoidMethod;
        break;
      case ATHROW:
        // thrown exceptions are reported by the handler added in visitMaxs
        return;
      default:
        throw new AssertionError("Unexpected return opcode: " + returnOpcode);
    }
    // mustExist is true because onEntered always stores the Invocation before any return is
    // reached.
    methodVisitor.loadLocal(methodVisitor.getInvocationLocal(true));
    methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, returnMethod);
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    // Appended after all of the original code, because ASM requires visitMaxs to follow every
    // instruction. On entry to the handler the stack holds only the caught throwable.
    if (doEnterExit) {
      ShadowMethodAdapter methodVisitor = this;
      methodVisitor.mark(methodVisitor.tryEndLabel);

      // protected: [..., throwable]
      methodVisitor.dup();
      // protected: [..., throwable', throwable']
      ReturnKind returned = methodVisitor.shadowValueOnStack(ShadowMethodAdapter.throwableType, false);
      assert returned == ReturnKind.SHADOW : String.format("Expected type == %s but got %s", ReturnKind.SHADOW, returned);
      methodVisitor.loadLocal(methodVisitor.getInvocationLocal(true));
      methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.onThrowMethod);
      // protected: [..., throwable]
      methodVisitor.throwException();
    }

    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * With mustExist true, the assertion requires that visitCode or onEntered has already allocated
   * the slot, so the return hooks and the handler read the same local that the enter hook wrote.
   */
  private int getInvocationLocal(boolean mustExist) {
    String message = "Local variable to store the Invocation must have been created earlier";
    assert invocationLocal >= 0 || !mustExist : message;

    // the local is created on first use
    if (invocationLocal < 0) {
      invocationLocal = newLocal(ShadowMethodAdapter.invocationType);
    }
    return invocationLocal;
  }

  /**
   * Both the name and the exact descriptor must match; for example, readResolve()LFoo; or
   * readResolve(I)Ljava/lang/Object; does not match.
   */
  static boolean isReadResolve(String name, String desc) {
    if (name.equals("readResolve") && desc.equals("()Ljava/lang/Object;")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Static so that any GeneratorAdapter can use it. It must be emitted in an instance method
   * because it loads `this`. The enum constant is read by name, so kind INHERITS produces
   * GETSTATIC ShadowKind.INHERITS, followed by onNoInitObjectConstruction(this, kind).
   */
  static void emitShadowKindInit(final GeneratorAdapter methodVisitor, final ShadowKind kind) {
    // GETSTATIC enum
    methodVisitor.loadThis();
    methodVisitor.getStatic(ShadowMethodAdapter.shadowKindType, kind.name(), ShadowMethodAdapter.shadowKindType);
    methodVisitor.invokeStatic(ShadowMethodAdapter.runtimeType, ShadowMethodAdapter.noInitConstructionOwnerMethod);
  }

  /**
   * Flags are printed as 1 or 0, and -1 for a local means it was never allocated. For example:
   * method='foo(I)V', static/ctor/clinit=0/0/0, serial/superjlo/callsuper=0/0/0, enterexit=1,
   * invocation/shadow=3/2.
   */
  @Override
  public final String toString() {
    TextBuilder sb = new TextBuilder();
    sb.append("MethodVisitor: method='");
    sb.append(this.methodName);
    sb.append(this.methodDesc);
    sb.append("', static/ctor/clinit=");
    sb.append(this.isStatic ? 1 : 0);
    sb.append("/");
    sb.append(this.isConstructor ? 1 : 0);
    sb.append("/");
    sb.append(this.isClassInitializer ? 1 : 0);
    sb.append(", serial/superjlo/callsuper=");
    sb.append(this.isReadResolve ? 1 : 0);
    sb.append("/");
    sb.append(this.superIsObject ? 1 : 0);
    sb.append("/");
    sb.append(this.callsSuperInit ? 1 : 0);
    sb.append(", enterexit=");
    sb.append(this.doEnterExit ? 1 : 0);
    sb.append(", invocation/shadow=");
    sb.append(this.invocationLocal);
    sb.append("/");
    sb.append(this.shadowLocal);
    return sb.toString();
  }
}
