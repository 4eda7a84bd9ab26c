/*
 * Rewrites each method of a class being transformed so that entry, normal return and thrown
 * exceptions are reported to Runtime, and keeps the per-object `$__coverShadow` field in step with
 * the ShadowKind of the class. `onEntered` decides whether a method is tracked; if so it registers
 * the member, fetches or creates the receiver's shadow, and calls an onEnter variant. The
 * resulting Invocation goes into a local that `onMethodExit` and the catch-all handler emitted in
 * `visitMaxs` read back. `onEntered` reads `isSuperCall` and `superIsObject`, which
 * `onDelayedCall` sets, so constructor handling depends on that call coming first. Other hooks
 * fire only for specific methods or calls flagged on the class context.
 */
package com.zalviren.shaded.cover.ris.transform;

import com.zalviren.cover.ris.instrument.DelayingAdviceAdapter;
import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.util.ObjectList;
import com.zalviren.cover.ris.runtime.util.TextBuilder;
import com.zalviren.shaded.cover.ris.runtime.MemberState;
import com.zalviren.shaded.cover.ris.runtime.Runtime;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.classmodel.InstrumentationFilter;
import com.zalviren.shaded.cover.ris.runtime.shadow.IdentityShadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Invocation;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadow;
import com.zalviren.shaded.cover.ris.runtime.shadow.Shadowed;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.commons.GeneratorAdapter;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;
import com.zalviren.shaded.org.objectweb.asm.commons.TryCatchBlockSorter;

import java.lang.reflect.Field;

final public class ShadowMethodVisitor extends DelayingAdviceAdapter
{
	/**
	 * Metadata is named by its internal name rather than a class literal. Its static hooks receive
	 * static field stores and property lookups, while Runtime receives the other calls.
	 */
	private static Type metadataType = Type.getObjectType("com/zalviren/shaded/cover/ris/runtime/Metadata");
	private static Type runtimeType = Type.getType(Runtime.class);
	private static Type objectType = Type.getType(Object.class);
	private static Type throwableType = Type.getType(Throwable.class);
	public static final Type shadowType = Type.getType(Shadow.class);
	public static final Type shadowImplType = Type.getType(IdentityShadow.class);
	public static final Type shadowedType = Type.getType(Shadowed.class);

	private static Type shadowKindType = Type.getType(ShadowKind.class);
	private static Type invocationType = Type.getType(Invocation.class);
	private static Type memberType = Type.getType(MemberState.class);
	private static Type memberArrayType = Type.getType(MemberState[].class);

	/**
	 * ASM Method descriptors for the Runtime and Metadata hooks. Each is parsed once in the static
	 * block from a "ret name (args)" string built from fully qualified class names.
	 */
	private static final Method onEnterInitMethod, onEnterInstanceMethod, onEnterStaticMethod,
		onReturnMethod, onReturnNonShadowMethod, onReturnArrayMethod, onReturnDynamicMethod, onReturnVoidMethod,
		onThrowMethod, onLambdaDefineMethod, onGetInterfacesMethod, onGetDeclaredFieldsMethod,
		onFieldSetMethod, onGetSecurityManagerMethod, onDefineModuleMethod, onFinishRefreshMethod,
		springOnPropertyConditionMethod, springPropertyPlaceholderMethod,
		onSystemPropertiesMethod, onSystemEnvironmentVariablesMethod;
	private static Method
		onNoInitConstructionMethod,
		onNoInitConstructionWithTypeMethod;

	private static final Method
		staticFinalFieldMethod,
		setRetransformedShadowMethod,
		getRetransformedUsageShadowMethod,
		getRetransformedStorageShadowMethod,
		getUsageShadowAtRuntimeMethod,
		getStorageShadowAtRuntimeMethod,
		dropRetransformedShadowMethod
		;

	private static final Method
		shadowInitMethod;

	public static final Method
		shadowImplInitMethod,
		getUseShadowMethod,
		getStorageShadowMethod,
		readResolveMethod;

	/**
	 * Name of a public static field on Shadow. Its placeholder value is stored into
	 * `$__coverShadow` early in a constructor; the static block checks that the field exists.
	 */
	public static final String dummyFieldName = "DUMMY";

	/**
	 * Declared types whose values may be of any class, such as Object or Type. Their shadow cannot
	 * be chosen from the declared type, so it is looked up at runtime.
	 */
	private static final ObjectList<String> anyReturnTypes;

	/**
	 * Shape of the value that `emitValueLoad` leaves on the stack. It selects the onReturn
	 * variant: SHADOW → onReturn, NON_SHADOW → onReturnNonShadow, SHADOW_ARRAY → onReturnArray,
	 * ANY → onReturnDynamic.
	 */
	private enum ReturnKind { SHADOW, NON_SHADOW, SHADOW_ARRAY, ANY; }

	static {
		String s = Shadow.class.getName();
		String i = Invocation.class.getName();
		String m = MemberState.class.getName();
		String f = Field.class.getName();
		String k = ShadowKind.class.getName();

		onEnterInitMethod = Method.getMethod(i + " onEnterInit ("+m+", "+s+", Object[])");
		onEnterInstanceMethod = Method.getMethod(i+" onEnterInstanceMethod ("+m+", "+s+", Object[])");
		onEnterStaticMethod= Method.getMethod(i+" onEnterStaticMethod ("+m+", Object[])");

		onReturnMethod = Method.getMethod("void onReturn ("+s+", "+i+")");
		onReturnNonShadowMethod= Method.getMethod("void onReturnNonShadow (Object, "+i+")");
		onReturnArrayMethod = Method.getMethod("void onReturnArray (Object[], "+i+")");
		onReturnDynamicMethod= Method.getMethod("void onReturnDynamic (Object, "+i+")");
		onReturnVoidMethod = Method.getMethod("void onReturnVoid ("+i+")");
		onThrowMethod = Method.getMethod("void onThrow ("+s+", "+i+")");
		onLambdaDefineMethod = Method.getMethod("byte[] onLambdaDefine (Class, byte[])");
		onGetInterfacesMethod = Method.getMethod("Class[] onJavaLangClassGetInterfaces0 (Class[])");
		onGetDeclaredFieldsMethod = Method.getMethod(f+"[] onJavaLangClassGetDeclaredFields ("+f+"[])");
		onFieldSetMethod = Method.getMethod("void onJavaLangReflectFieldSet ("+f+", "+s+", Object)");
		onGetSecurityManagerMethod = Method.getMethod("SecurityManager onJavaLangSystemGetSecurityManager (SecurityManager)");
		onDefineModuleMethod= Method.getMethod("Object onJdkInternalModuleModulesDefineModule (Object)");

		onNoInitConstructionMethod = Method.getMethod("void onNoInitObjectConstruction (Object)");
		onNoInitConstructionWithTypeMethod = Method.getMethod("void onNoInitObjectConstruction (Object, "+k+")");
		onFinishRefreshMethod = Method.getMethod("void onSpringAbstractApplicationContextFinishRefresh (Object)");
		springOnPropertyConditionMethod = Method.getMethod("void springOnPropertyCondition (String)");
		springPropertyPlaceholderMethod = Method.getMethod("void springPropertyPlaceholder (String, String)");
		onSystemPropertiesMethod = Method.getMethod("void onSystemProperties ()");
		onSystemEnvironmentVariablesMethod = Method.getMethod("void onSystemEnvironmentVariables ()");

		staticFinalFieldMethod = Method.getMethod("void staticFinalField (String, String, Object)");
		setRetransformedShadowMethod = Method.getMethod("void setRetransformedShadow (Object, "+s+")");
		getRetransformedUsageShadowMethod = Method.getMethod(s+" getRetransformedUsageShadow (Object)");
		getRetransformedStorageShadowMethod= Method.getMethod(s+" getRetransformedStorageShadow (Object)");
		dropRetransformedShadowMethod = Method.getMethod("void dropRetransformedShadow (Object)");
		getUsageShadowAtRuntimeMethod = Method.getMethod("Object getUsageShadowAtRuntime (Object)");
		getStorageShadowAtRuntimeMethod= Method.getMethod(s+" getStorageShadowAtRuntime (Object)");

		shadowInitMethod = Method.getMethod("void <init> (Object)");
		shadowImplInitMethod = Method.getMethod("void <init> (Object)");
		getUseShadowMethod = Method.getMethod("Object $__getUseShadow ()");
		getStorageShadowMethod= Method.getMethod(s+" $__getStorageShadow ()");

		readResolveMethod = Method.getMethod("Object readResolve ()");

		// Fails class initialisation with an AssertionError if Shadow lacks the DUMMY field,
		// instead of failing later inside generated code.
		try { Shadow.class.getField(dummyFieldName); }
		catch (NoSuchFieldException ex) { throw new AssertionError(ex); }

		anyReturnTypes = new ObjectList<>();
		anyReturnTypes.add("java/lang/Object");
		anyReturnTypes.add("java/io/Serializable");
		anyReturnTypes.add("java/lang/reflect/Type");
		anyReturnTypes.add("java/lang/reflect/GenericDeclaration");
		anyReturnTypes.add("java/lang/reflect/AnnotatedElement");
	}

	/**
	 * Per-class state shared by all method visitors of the class: ShadowKind, serializable flag,
	 * descriptor switches and the flags that pick special hooks.
	 */
	private final ShadowClassVisitor context;
	private final Type ownerType;
	private final String ownerName;
	private final ClassLoader classLoader;

	private final String methodName;
	private final boolean isStatic;
	private final boolean isClinit;
	private final boolean isConstructor;
	private final boolean isReadResolve;
	/**
	 * startLabel opens the try region after the entry code; endLabel both ends it and starts the
	 * Throwable handler emitted in `visitMaxs`.
	 */
	private final Label startLabel;
	private final Label endLabel;

	/**
	 * Local slots are -1 until allocated. `getInvocationLocal` allocates lazily; `shadowLocal` is
	 * set in `onEntered` once the receiver's shadow is stored.
	 */
	private int invocationLocal;
	private int shadowLocal;
	/**
	 * Set by `onDelayedCall`: true when the delegated constructor call targets another class
	 * rather than this(...).
	 */
	private boolean isSuperCall;
	private boolean superIsObject;
	/**
	 * Set by `onEntered`; gates the onEnter call, the return reporting and the exception handler,
	 * so all three are emitted together or not at all.
	 */
	private boolean doEnterExit;
	/**
	 * Registered MemberState. Its id indexes `Runtime.members` at method entry.
	 */
	private MemberState memberInfo;

	public ShadowMethodVisitor(ShadowClassVisitor context, TryCatchBlockSorter delegate,
		int access, String methodName, String methodDescriptor)
	{
		super(Opcodes.ASM9, delegate, access, methodName, methodDescriptor);

		this.context = context;
		this.ownerName = context.classInfo.internalName;
		this.classLoader = context.classInfo.loader;
		this.ownerType = Type.getObjectType(context.classInfo.internalName);
		this.methodName = methodName;
		this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
		this.isClinit = isStatic && methodName.equals("<clinit>");
		this.isConstructor = methodName.equals("<init>");
		// readResolve gets special handling only when the class is serializable; otherwise the
		// method is instrumented like any other.
		this.isReadResolve = context.serializable && isReadResolve(methodName, methodDesc);

		startLabel = new Label(); // for try/catch
		endLabel = new Label(); // for try/catch

		invocationLocal = -1;
		shadowLocal = -1;
		isSuperCall = false;
		superIsObject = false;
		doEnterExit = false;
		memberInfo = null;
	}

	@Override
	public final void visitCode()
	{
		super.visitCode();

		// Pre-initialize the invocation local with null in constructors of old class files.
		boolean dynamicCtor= context.shadowDescriptor.instrumentConstructors;
		// `getInvocationLocal(false)` allocates the slot here, at the start of the body, so the
		// later entry code reuses the same slot instead of allocating a new one.
		if (context.access <= Opcodes.V1_6 && isConstructor && dynamicCtor) {
			push((String) null);
			storeLocal(getInvocationLocal(false));
		}
	}

	@Override
	public final void visitFieldInsn(int opcode, String owner, String name, String descriptor)
	{
		super.visitFieldInsn(opcode, owner, name, descriptor);

		// Report the values that the class initializer stores into static fields of its own class.
		if (!isClinit) { return; }
		switch (opcode) {
		case Opcodes.PUTSTATIC:
			Type type= Type.getType(descriptor);
			// Only fields of this class qualify, and only non-simple types. For example,
			// `PUTSTATIC Owner.NAME:Ljava/util/List;` is reported, while a store into another
			// class or a simple-typed field is not.
			if (owner.equals(ownerName) && !RuntimeUtil.isSimpleType(type)) {
				push(ownerName);
				push(name);
				getStatic(ownerType, name, type);
				invokeStatic(metadataType, staticFinalFieldMethod);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
	{
		/*
		 * Lambda classes defined through Unsafe.defineAnonymousClass() are passed to the Runtime.
		 */
		if (context.isLambdaFactory
		&& opcode == Opcodes.INVOKEVIRTUAL // XXX: can this be any other than invokevirtual?
		&& owner.endsWith("/misc/Unsafe")
		&& name.equals("defineAnonymousClass")) {

			// defineAnonymousClass is expected to take (Class, byte[], Object[]); the stack
			// shuffle below depends on that order.
			assert Type.getArgumentTypes(descriptor).length == 3 :
				String.format("Expected 3 arguments but got %d", Type.getArgumentTypes(descriptor).length);
			assert Type.getArgumentTypes(descriptor)[1].equals(Type.getType(byte[].class)) :
				String.format("Expected the second type argument to be byte[] but got %s",Type.getArgumentTypes(descriptor)[1]);

			//   [..., unsafe, cls, bytes, args]
			Object[] tempLocals= new Object[0];
			// The three arguments are popped into fresh locals in reverse order (args, then bytes,
			// then cls), leaving the Unsafe receiver on top of the stack.
			int cls = newLocal(Type.getType(Class.class));
			int bytes = newLocal(Type.getType(byte[].class));
			int args = newLocal(Type.getType(Object[].class));
			storeLocal(args);
			storeLocal(bytes);
			storeLocal(cls);
			//  [..., unsafe]

			loadLocal(cls);
			loadLocal(bytes);
			// `onLambdaDefine(cls, bytes)` returns the byte[] to use in place of the original
			// class bytes.
			invokeStatic(runtimeType, onLambdaDefineMethod);
			//   [..., unsafe, bytes]

			loadLocal(cls);
			// swap puts the returned bytes after the reloaded cls, rebuilding the argument layout
			// that the forwarded defineAnonymousClass call expects.
			swap();
			loadLocal(args);
			//   [..., unsafe, cls, bytes, args]
		}

		// `methodEntered` is read before the call is forwarded. The constructor-call handling at
		// the end of this method uses the value from before this instruction.
		boolean isCtorCall= this.methodEntered;
		super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);

		if (context.isJavaLangClass) {
			if (name.equals("getInterfaces0")) {
				assert Type.getArgumentTypes(descriptor).length == 0 :
					String.format("Expected 0 arguments but got %d", Type.getArgumentTypes(descriptor).length);
				assert Type.getReturnType(descriptor).getSort() == Type.ARRAY :
					String.format("Expected array return type but got %s",Type.getReturnType(descriptor));
				assert Type.getReturnType(descriptor).getElementType().equals(Type.getType(Class.class)) :
					String.format("Expected return type to be array of Class but got array of %s",Type.getReturnType(descriptor).getElementType());
				// The Class[] returned by getInterfaces0 is passed to the Runtime hook, and the
				// hook's result takes its place on the stack.
				invokeStatic(runtimeType, onGetInterfacesMethod);
				//   [..., cls[]]
			}

			// Only calls made from getDeclaredFields or privateGetPublicFields are filtered; other
			// callers of privateGetDeclaredFields get the unchanged Field[].
			if (name.equals("privateGetDeclaredFields")
			&& (methodName.equals("getDeclaredFields") || methodName.equals("privateGetPublicFields"))) {
				assert Type.getArgumentTypes(descriptor).length == 1 :
					String.format("Expected 1 argument but got %d", Type.getArgumentTypes(descriptor).length);
				assert Type.getReturnType(descriptor).getSort() == Type.ARRAY :
					String.format("Expected array return type but got %s",Type.getReturnType(descriptor));
				assert Type.getReturnType(descriptor).getElementType().equals(Type.getType(Field.class)) :
					String.format("Expected return type to be array of Field but got array of %s",Type.getReturnType(descriptor).getElementType());
				invokeStatic(runtimeType, onGetDeclaredFieldsMethod);
				//   [..., fld[]]
			}
		}

		/*
		 * Record the effects of setting fields via reflection.
		 */
		if (context.isReflectField
		&& owner.endsWith("/reflect/FieldAccessor")
		&& name.startsWith("set")) {
			// The enclosing method must take (Object target, value), which the asserts check. The
			// target's storage shadow is fetched at runtime, and the value is converted by its
			// declared parameter type before `onJavaLangReflectFieldSet(field, shadow, value)`.
			loadThis();
			loadArg(0);
			//   [..., this, arg]
			invokeStatic(runtimeType, getStorageShadowAtRuntimeMethod);
			//   [..., this, shadow]

			loadArg(1);
			//   [..., this, shadow, value]
			Type[] paramTypes= getArgumentTypes();
			assert paramTypes.length == 2 :
				String.format("Expected 2 parameter types but got %d", paramTypes.length);
			assert paramTypes[0].equals(objectType) :
				String.format("Expected first parameter to be Object but got %s", paramTypes[0]);
			emitValueLoad(paramTypes[1], true);
			invokeStatic(runtimeType, onFieldSetMethod);
		}

		// After finishRefresh returns, the context object (this) is reported.
		if (context.isAppContext
		&& opcode == Opcodes.INVOKEVIRTUAL // XXX: can this be any other than invokevirtual?
		&& name.equals("finishRefresh")
		&& owner.endsWith("/AbstractApplicationContext")) {
			//   [...]
			loadThis();
			//   [..., this]
			invokeStatic(runtimeType, onFinishRefreshMethod);
			//   [...]
		}

		// The outcome returned by determineOutcome is duplicated, so its toString goes to Metadata
		// while the original stays on the stack for the caller.
		if (context.isOnPropertyCondition
		&& opcode == Opcodes.INVOKESPECIAL // XXX: can this be any other than invokespecial?
		&& name.equals("determineOutcome")) {
			//   [..., outcome]
			dup();
			invokeVirtual(objectType, Method.getMethod("String toString ()"));
			//   [..., outcome, String]
			invokeStatic(metadataType, springOnPropertyConditionMethod);
			//   [..., outcome]
		}

		// Applies to a `<init>` call made after method entry, meaning an object constructed inside
		// the body rather than the delegated super/this call. The code below uses the constructed
		// reference that remains on the stack, as after the usual new/dup/invokespecial sequence.
		boolean clearDynamicFlag= isCtorCall && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>");
		if (clearDynamicFlag
		&& InstrumentationFilter.isSafeToInstrument(ownerName, methodName, owner)) {
			ClassKey key= ClassKey.resolve(owner, context.classInfo.loader);
			// The kind is resolved for the constructed class (owner), not for the class being
			// transformed.
			ShadowKind kind= ShadowTransformer.getInstance().shadowKindOf(key);
			Type dstType= Type.getObjectType(owner);

			switch (kind) {
			case INTERFACE: // no shadow is stored
				break;

			case RETRANSFORMED_CLASS:
			case RETRANSFORMED_INTERFACE:
				// Retransformed classes keep shadows in a Runtime registry rather than a field, so
				// the registry entry for the new object is dropped.
				dup(); // [..., this, this]
				invokeStatic(runtimeType, dropRetransformedShadowMethod);
				break;

			case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
			case SUPER_NOSHADOW:
			case SUPER_RETRANSFORMED:
			case INHERITS_IMPLEMENTS_RETRANSFORMED:
			case INHERITS:
				// Clear the shadow field of the constructed object.

				// [..., this]
				dup(); // [..., this, this]
				// Resets the field to null on the freshly built object, so a shadow set during its
				// construction is not kept.
				visitInsn(Opcodes.ACONST_NULL);
				putField(dstType, "$__coverShadow", shadowType);
				// [..., this]
				break;

			case PRISTINE:
			case NONE:
				// No changes to the shadow's state.
				break;

			default:
				throw new AssertionError("Unhandled shadow kind: "+context.shadowKind);
			}
		}
	}

	private void instrumentPropertyPlaceholder()
	{
		//   [..., result]
		dup();
		//   [..., result, result]
		loadArg(0);
		//   [..., result, result, property]
		swap();
		//   [..., result, property, result]
		invokeStatic(metadataType, springPropertyPlaceholderMethod);
		//   [..., result]
	}

	@Override
	protected final void onDelayedCall(String superClassName)
	{
		// superClassName is the owner of the constructor call that this constructor delegates to.
		// For `this(...)` it equals ownerName and isSuperCall stays false.
		superIsObject = superClassName.equals("java/lang/Object");
		isSuperCall = !superClassName.equals(ownerName);

		if (isSuperCall) {
			assert isConstructor :
				String.format("Expected this to be a constructor but got %s", ownerName);

			// Store the dummy shadow into the shadow field of "this".
			switch (context.shadowKind) {
			case RETRANSFORMED_INTERFACE:
			case INTERFACE:
				throw new RuntimeException("interface with constructor, illegal .class file?");

			case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
			case SUPER_NOSHADOW:
				// SUPER_NOSHADOW classes that extend Object break here. Otherwise they fall
				// through to SUPER_RETRANSFORMED and also get the placeholder stored.
				if (context.extendsObject()) break;

			case SUPER_RETRANSFORMED:
				// The dummy only keeps the field set until onEntered replaces it with
				// the real shadow.
				loadThis();
				//   [..., this]

				getStatic(shadowType, dummyFieldName, shadowType);
				//   [..., this, shadow]

				putField(ownerType, "$__coverShadow", shadowType);
				//   [...]
				break;

			case NONE:
			case PRISTINE:
			case RETRANSFORMED_CLASS:
			case INHERITS_IMPLEMENTS_RETRANSFORMED:
			case INHERITS:
				break;

			default:
				throw new AssertionError("Unhandled case");
			}
		}
	}

	@Override
	protected final void onEntered()
	{
		/*
		 * Reasons for not instrumenting entry and exit of this method.
		 */
		final String synthImplicated			= "synthetic";
		final String abstractImplicated			= "abstract method";
		final String javalangModImplicated		= "inaccessible";
		final String javalangRefImplicated		= "inaccessible (calls sibling)";
		final String javalangJioImplicated		= "inaccessible (super Object)";
		final String javalangLangImplicated		= "readResolve() on Serializable class";

		String doSkipImplicated;
		if ((methodAccess & Opcodes.ACC_SYNTHETIC) != 0) {
			doSkipImplicated= synthImplicated;
		} else if ((methodAccess & Opcodes.ACC_ABSTRACT) != 0) {
			doSkipImplicated= abstractImplicated;
		} else {
			boolean isCoreClass= context.isCoreClass;
			boolean accPublic= (methodAccess & Opcodes.ACC_PUBLIC) != 0;
			boolean accPrivate= (methodAccess & Opcodes.ACC_PRIVATE) != 0;
			// Computed from the access flags: for core classes any non-private method, for other
			// classes only public methods. It lets a method be instrumented without the further
			// checks below.
			boolean isUnmodifiable = isCoreClass && !accPrivate || !isCoreClass && accPublic;
			// An exclusion reason from the filter wins. Only when it is null is a reason derived
			// from the class descriptor and the method kind below.
			doSkipImplicated = InstrumentationFilter.checkExclusion(isCoreClass, ownerName, methodName, methodDesc);
			if (null == doSkipImplicated) {
				// Constructors: descriptor off → its reason; flag set → track; delegating to
				// this(...) → skip; super is Object with mocking off → skip; otherwise track.
				// Other methods: descriptor off → its reason; flag set → track; else skip.
				// readResolve on a serializable class is always skipped.
				doSkipImplicated =
					isReadResolve ? javalangLangImplicated :
					isConstructor ?
						  !context.shadowDescriptor.instrumentConstructors ? context.shadowDescriptor.exclusionReason
						: isUnmodifiable ? null
						: !isSuperCall ? javalangRefImplicated :
						  superIsObject && !AgentConfig.mockingEnabled ? javalangJioImplicated :
						null
					: !context.shadowDescriptor.instrumentMethods ? context.shadowDescriptor.exclusionReason
					: isUnmodifiable ? null
					: javalangModImplicated;
			}
		}

		doEnterExit = (doSkipImplicated == null);
		if (doEnterExit) {
			memberInfo = Runtime.registerMember(ownerName, methodName, methodDesc, isStatic);
			int id = memberInfo.info.uniqueId;
			Object[] onAccessFormatParameters1 = new Object[] {
				methodName, methodDesc, id
			};
		} else {
			Object[] onAccessFormatParameters2 = new Object[] {
				methodName, methodDesc, doSkipImplicated
			};
		}

		// For kinds that store a shadow, readResolve reports `this` as constructed without a
		// constructor, at method entry and whether or not entry/exit is tracked.
		if (isReadResolve) {
			switch (context.shadowKind) {
			case RETRANSFORMED_INTERFACE:
			case INTERFACE:
			case PRISTINE:
			case NONE:
				break; // no shadow is stored

			case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
			case SUPER_NOSHADOW:
			case SUPER_RETRANSFORMED:
			case RETRANSFORMED_CLASS:
			case INHERITS_IMPLEMENTS_RETRANSFORMED:
			case INHERITS:
				emitNoInitConstruction(this, context.shadowKind);
				break;

			default:
				throw new AssertionError("Unhandled shadow kind: "+context.shadowKind);
			}
		}

		/* Create or fetch the shadow of "this" in a constructor that calls a super constructor.
		 */
		if (isSuperCall) {
			assert isConstructor :
				String.format("Expected this to be a constructor but got %s", ownerName);
			switch (context.shadowKind) {
			case RETRANSFORMED_INTERFACE:
			case INTERFACE:
				throw new RuntimeException("interface with constructor, illegal .class file?");

			case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
			case SUPER_NOSHADOW:
			case SUPER_RETRANSFORMED:
				// A new Shadow wrapping this is built, kept in `shadowLocal`, and written into the
				// field, replacing the placeholder stored in `onDelayedCall`. Except for
				// SUPER_NOSHADOW, it is also registered with Runtime.
				newInstance(shadowType);
				//   [..., shadow]
				dup();
				//   [..., shadow, shadow]
				loadThis();
				//   [..., shadow, shadow, this]
				invokeConstructor(shadowType, shadowInitMethod);
				//   [..., shadow]

				shadowLocal = newLocal(ShadowMethodVisitor.shadowType);
				storeLocal(shadowLocal);
				//   [...]

				loadThis();
				//   [..., this]
				loadLocal(shadowLocal);
				//   [..., this, shadow]
				putField(ownerType, "$__coverShadow", ShadowMethodVisitor.shadowType);
				//   [...]

				if (context.shadowKind != ShadowKind.SUPER_NOSHADOW) {
					loadThis();
					//   [..., this]
					loadLocal(shadowLocal);
					//   [..., this, shadow]
					invokeStatic(runtimeType, setRetransformedShadowMethod);
					//   [...]
				}
				break;

			case PRISTINE: // no shadow is stored
			case NONE: // no shadow is stored
			case INHERITS:
				break;

			case RETRANSFORMED_CLASS:
				//   [...]
				newInstance(shadowType);
				//   [..., shadow]
				dup();
				//   [..., shadow, shadow]
				loadThis();
				//   [..., shadow, shadow, this]
				invokeConstructor(shadowType, shadowInitMethod);
				//   [..., shadow]

				shadowLocal = newLocal(ShadowMethodVisitor.shadowType);
				storeLocal(shadowLocal);
				//   [...]

				loadThis();
				//   [..., this]
				loadLocal(shadowLocal);
				//   [..., this, shadow]
				invokeStatic(runtimeType, setRetransformedShadowMethod);
				//   [...]
				break;

			case INHERITS_IMPLEMENTS_RETRANSFORMED:
				//   [...]
				loadThis();
				//   [..., this]
				getField(ownerType, "$__coverShadow", shadowType);
				//   [..., shadow]
				shadowLocal = newLocal(shadowType);
				storeLocal(shadowLocal);
				//   [...]
				loadThis();
				//   [..., this]
				loadLocal(shadowLocal);
				//   [..., this, shadow]
				invokeStatic(runtimeType, setRetransformedShadowMethod);
				//   [...]
				break;

			default:
				throw new AssertionError("Unhandled case");
			}
		}

		if (doEnterExit) {
			// Fetch the shadow of "this" unless it is already in a local.
			if (shadowLocal < 0 && !isStatic) {
				if (isConstructor) {
					switch (context.shadowKind) {
					case RETRANSFORMED_INTERFACE:
					case INTERFACE:
					case PRISTINE:
					case NONE:
						throw new AssertionError("Broken logic in the method visitor"); //XXX:
					case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
					case SUPER_NOSHADOW:
					case SUPER_RETRANSFORMED:
					case RETRANSFORMED_CLASS:
					case INHERITS_IMPLEMENTS_RETRANSFORMED:
						assert shadowLocal < 0 :
							String.format("Expected shadowLocalVariable < 0 but got %d", shadowLocal);
						loadThis();
						//   [..., this]
						emitInvokeReturn(ownerType, context.shadowKind);
						//   [..., sha]
						break;
					case INHERITS:
						loadThis();
						//   [..., this]
						getField(ownerType, "$__coverShadow", shadowType);
						//   [..., sha]
						break;
						
					default:
						throw new AssertionError("Unhandled case");
					}
				} else {
					loadThis();
					//   [..., this]
					emitInvokeReturn(ownerType, context.shadowKind);
					//   [..., sha]
				}
				shadowLocal = newLocal(shadowType);
				storeLocal(shadowLocal);
				//   [...]
			}

			assert doEnterExit;
			assert isStatic || shadowLocal >= 0 :
				String.format("Expected isStatic || shadowLocalVariable >= 0 but isStatic = %s and shadowLocalVariable = %d", isStatic, shadowLocal);

			// Constructors use onEnterInit, static methods omit the receiver, and other methods
			// pass the receiver's shadow.
			final Method onEnter=
				isConstructor ? onEnterInitMethod :
				isStatic ? onEnterStaticMethod :
				onEnterInstanceMethod;

			// onEnter(MemberState, Shadow receiver, Object[] actuals):
			getStatic(runtimeType, "members", memberArrayType);
			//   [..., members]

			push(memberInfo.id);
			//   [..., members, memberId]

			arrayLoad(memberType);
			//   [..., memberInfo]

			if (!isStatic) {
				loadLocal(shadowLocal);
				//   [..., memberInfo, shadow]
			}
			// With no parameters, null is passed instead of an empty array. Otherwise each
			// argument is boxed or converted to its shadow by `emitValueLoad` and stored at its
			// index.
			Type[] params = getArgumentTypes();
			if (params.length == 0) {
				push((String) null);
				//   [..., memberInfo, shadow, null]
			} else {
				//   [..., memberInfo, shadow]
				push(params.length);
				//   [..., memberInfo, shadow, length]
				newArray(objectType);
				//   [..., memberInfo, shadow, actuals]
				for (int i= 0; i < params.length; i++) {
					dup();
					//   [..., memberInfo, shadow, actuals, actuals]
					push(i);
					//   [..., memberInfo, shadow, actuals, actuals, i]
					loadArg(i);
					//   [..., memberInfo, shadow, actuals, actuals, i, actual]
					emitValueLoad(params[i], true);
					//   [..., memberInfo, shadow, actuals, actuals, i, shadow(actual)]
					arrayStore(objectType);
					//   [..., memberInfo, shadow, actuals]
				}
			}
			invokeStatic(runtimeType, onEnter);
			//   [..., Invocation]
			storeLocal(getInvocationLocal(false));
			//   [...]

			assert doEnterExit;
			// The handler at endLabel catches any Throwable. The region starts after the entry
			// code, so exceptions from the onEnter call itself are not reported by this method.
			visitTryCatchBlock(startLabel, endLabel, endLabel, throwableType.getInternalName());
			mark(startLabel);
		}

		// These calls are placed after the try region opens when entry is tracked. Method names
		// ending in Property or Properties trigger the properties hook; getenv triggers the
		// environment hook.
		if (context.isSystem) {
			if (methodName.endsWith("Property") || methodName.endsWith("Properties")) {
				invokeStatic(runtimeType, onSystemPropertiesMethod);
			}

			if (methodName.equals("getenv")) {
				invokeStatic(runtimeType, onSystemEnvironmentVariablesMethod);
			}
		}
	}

	/**
	 * True for arrays of any depth whose innermost element is primitive. For example, int[] and
	 * int[][] give true, while String[] gives false.
	 */
	private static boolean isPrimitiveArray(final Type type) {
		return type.getSort( ) == Type.ARRAY
		&& type.getElementType().getSort() != Type.ARRAY
		&& type.getElementType().getSort() != Type.OBJECT;
	}

	/**
	 * Under a null guard, a primitive array of length 16 or more is replaced by its boxed length,
	 * and a shorter one is kept as it is. For example, byte[20] becomes Integer 20, int[3] stays,
	 * and null stays null.
	 */
	private void emitArrayLengthCheck() {
		emitNullGuard(() -> {
			final Label isExpandedArrayLabel = new Label();
			final Label end = new Label();

			dup();
			//   [..., array, array]
			arrayLength();
			//   [..., array, length]

			dup();
			//   [..., array, length, length]
			push(16);
			//   [..., array, length, length, 16]
			ifCmp(Type.INT_TYPE, GeneratorAdapter.LT, isExpandedArrayLabel);
			//   [..., array, length]

			// length >= 16: the array is replaced by its boxed length
			valueOf(Type.INT_TYPE);
			//   [..., array, Integer]

			swap();
			pop(); // the array is no longer needed

			goTo(end);
			//   [..., Integer]

			mark(isExpandedArrayLabel);
			//   [..., array, length]

			pop(); // length < 16: the array itself is kept
			//   [..., array]

			mark(end);
		});
	}

	/**
	 * Builds an Object[] of the same length, filled from the last index down to 0 with converted
	 * elements. For dimensions > 1 it recurses per element, so String[][] yields Object[] of
	 * Object[] of shadows. A null source array yields null.
	 */
	private void copyShadowArray(Type t, int dimensions)
	{
		// Copies the array into a new Object[] holding the converted elements.

		//   [..., array]
		Label isNULL = new Label();
		Label loopTop = new Label();
		Label loopEnd = new Label();
		// dstVar is allocated before the null test so that both the copy path and the null path
		// can store into it before the shared exit loads it.
		int dstVar = newLocal(objectType);
		dup();
		//   [..., array, array]
		ifNull(isNULL);
		//   [..., array]
		int srcVar = newLocal(objectType);
		dup();
		storeLocal(srcVar);
		//   [..., array]
		dup();
		//   [..., array, array]
		arrayLength();
		//   [..., array, length]
		dup();
		//   [..., array, length, length]
		newArray(objectType);
		//   [..., array, length, dst]
		storeLocal(dstVar);
		//   [..., array, length]
		int arrayLengthVar = newLocal(Type.INT_TYPE);
		storeLocal(arrayLengthVar);
		//   [..., array]
		mark(loopTop);
		// The stored length is used directly as the loop index. Decrementing first turns length 3
		// into indices 2, 1, 0, and the loop exits when it reaches -1.
		iinc(arrayLengthVar, -1);
		loadLocal(arrayLengthVar);
		//   [..., array, index]
		ifZCmp(GeneratorAdapter.LT, loopEnd);
		//   [..., array]
		loadLocal(srcVar);
		//   [..., array, src]
		loadLocal(arrayLengthVar);
		//   [..., array, src, index]
		arrayLoad(objectType);
		//   [..., array, value]
		if (dimensions > 1)
		{
			copyShadowArray(t, dimensions - 1);
		}
		else
		{
			emitValueLoad(t, true);
		}
		//   [..., array, shadow]
		int elementVal = newLocal(objectType);
		storeLocal(elementVal);
		//   [..., array]
		loadLocal(dstVar);
		//   [..., array, dst]
		loadLocal(arrayLengthVar);
		//   [..., array, dst, index]
		loadLocal(elementVal);
		//   [..., array, dst, index, shadow]
		arrayStore(objectType);
		//   [..., array]
		goTo(loopTop);
		mark(isNULL);
		//   [..., array]
		push((Type)null);
		//   [..., array, null]
		storeLocal(dstVar);
		//   [..., array]
		mark(loopEnd);
		// Drops the source array still on the stack and replaces it with the copy (or null).
		pop();
		//   [...]
		loadLocal(dstVar);
		//   [..., dst]
	}

	/**
	 * Converts the value on top of the stack into what Runtime receives. Primitive arrays go
	 * through the length check, object arrays are copied element-wise, objects go to their shadow
	 * by the ShadowKind of their declared type, and primitives are boxed.
	 */
	private ReturnKind emitValueLoad(Type t, boolean guardNull)
	{
		int sort = t.getSort();
		if (ShadowMethodVisitor.isPrimitiveArray(t)) {
			emitArrayLengthCheck();
			return ReturnKind.NON_SHADOW;
		}

		if (sort == Type.ARRAY) {
			final int n = t.getDimensions();
			copyShadowArray(t.getElementType(), n);
			//   [..., shadow]
			return ReturnKind.SHADOW_ARRAY;
		}

		if (sort == Type.OBJECT) {
			//   [..., value]
			final ClassKey key= ClassKey.resolve(t.getInternalName(), classLoader);
			// The kind comes from the declared type t resolved through the class loader, not from
			// the runtime class of the value.
			final ShadowKind vShadowKind= context.context.shadowKindOf(key);
			return emitShadowFetch(t, vShadowKind, guardNull);
		}

		valueOf(t);
		//   [..., boxed value]
		return ReturnKind.NON_SHADOW;
	}

	/**
	 * Replaces a receiver reference of a class that holds shadows with its storage shadow, chosen
	 * by kind. NONE and PRISTINE store no shadow, so reaching them is an AssertionError.
	 */
	private void emitInvokeReturn(final Type t, final ShadowKind kind) {
		assert t.getSort() == Type.OBJECT : // no Integer, String, void, etc.
			String.format("Expected Object but got %s", t);

		switch (kind) {
		case NONE:
		case PRISTINE:
			throw new AssertionError("No method of this class was expected to receive invoke-return instrumentation");

		case RETRANSFORMED_INTERFACE:
		case RETRANSFORMED_CLASS:
			//   [..., sha]
			invokeStatic(runtimeType, getRetransformedStorageShadowMethod);
			//   [..., dy-sha]
			break;

		case INTERFACE:
			//   [..., sha]
			invokeInterface(shadowedType, getStorageShadowMethod);
			//   [..., dy-sha]
			assert getStorageShadowMethod.getReturnType().equals(shadowType) :
				String.format("Expected return type of method equal to %s but got %s", shadowType, getStorageShadowMethod.getReturnType());
			break;

		case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
		case SUPER_NOSHADOW:
		case SUPER_RETRANSFORMED:
		case INHERITS_IMPLEMENTS_RETRANSFORMED:
		case INHERITS: {
			final ReturnKind nType= emitShadowFetch(t, kind, false);
			assert nType.equals(ReturnKind.SHADOW) :
				String.format("Expected returnedType of equal to %s but got %s", ReturnKind.SHADOW, nType);
			//   [..., dy-sha]
			break;
		}

		default:
			throw new AssertionError("Unhandled case");
		}
	}

	private ReturnKind emitShadowFetch(final Type t, final ShadowKind kind, final boolean guardNull)
	{
		assert t.getSort() == Type.OBJECT : // no Integer, String, etc.
			String.format("Expected Object but got %s", t);

		// Values declared as one of the any-types get their shadow looked up at runtime,
		// regardless of kind.
		if (anyReturnTypes.contains(t.getInternalName())) {
			//   [..., value]
			invokeStatic(runtimeType, getUsageShadowAtRuntimeMethod);
			//   [..., sha]
			return ReturnKind.ANY;
		}

		switch (kind) {
		case NONE:
		case PRISTINE:
			// For kinds without a stored shadow, a non-boxed value is wrapped in a new
			// IdentityShadow. Boxed values are left as they are. Both paths then return
			// NON_SHADOW.
			if (!ShadowTransformer.isBoxedClass(t.getClassName())) {
				newInstance(shadowImplType);
				//   [..., value, shadow]
				dupX1();
				//   [..., shadow, value, shadow]
				swap();
				//   [..., shadow, shadow, value]
				invokeConstructor(shadowImplType, shadowImplInitMethod);
				//   [..., shadow]
			}
			break;

		case RETRANSFORMED_INTERFACE:
		case RETRANSFORMED_CLASS:
			if (guardNull) emitNullGuard(() -> invokeStatic(runtimeType, getRetransformedUsageShadowMethod));
			else invokeStatic(runtimeType, getRetransformedUsageShadowMethod);
			//   [..., dy-sha]
			return ReturnKind.SHADOW;

		case INTERFACE:
			if (guardNull) emitNullGuard(() -> invokeInterface(shadowedType, getUseShadowMethod));
			else invokeInterface(shadowedType, getUseShadowMethod);
			//   [..., sha]
			assert getUseShadowMethod.getReturnType().equals(objectType) :
				String.format("Expected Object return type but got %s", getUseShadowMethod.getReturnType());
			return ReturnKind.ANY;

		case SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED:
		case SUPER_NOSHADOW:
		case SUPER_RETRANSFORMED:
		case INHERITS_IMPLEMENTS_RETRANSFORMED:
		case INHERITS:
			//   [..., value]
			if (guardNull) emitNullGuard(() -> getField(t, "$__coverShadow", shadowType));
			else getField(t, "$__coverShadow", shadowType);
			//   [..., dy-sha]
			return ReturnKind.SHADOW;

		default:
			throw new AssertionError("Unhandled case");
		}
		return ReturnKind.NON_SHADOW;
	}

	/**
	 * Runs the given code only for a non-null top value; a null is replaced by null. The code must
	 * consume one value and push one value, so both branches meet with the same stack depth.
	 */
	private void emitNullGuard(final Runnable runnable)
	{
		//   [..., field]
		dup();
		final Label isNULL = new Label();
		final Label end = new Label();
		ifNull(isNULL);
		//   [..., field]
		runnable.run();
		//   [..., value]
		goTo(end);
		mark(isNULL);
		//   [..., null]
		pop();
		//   [...]
		push((String) null);
		//   [..., null]
		mark(end);
	}

	@Override
	protected final void onMethodExit(int opcode)
	{
		// The instance returned by a no-argument newInstance is reported as built without a
		// constructor call, and it stays on the stack for the return.
		if (context.hasObjenesisInstantiator
		&& methodName.equals("newInstance")
		&& methodDesc.equals("()Ljava/lang/Object;")) {
			dup();
			//   [..., instance, instance]
			invokeStatic(runtimeType, onNoInitConstructionMethod);
			//   [..., instance]
		}

		if (context.isSystem) {
			if (methodName.equals("getSecurityManager") && methodDesc.equals("()Ljava/lang/SecurityManager;")) {
				assert getReturnType().equals(Type.getType(SecurityManager.class)) :
					String.format("Expected return type to be SecurityManager but got %s", getReturnType());
				// The returned SecurityManager is replaced by whatever the hook returns. This runs
				// before return reporting, so onReturn sees the replacement.
				invokeStatic(runtimeType, onGetSecurityManagerMethod);
				//   [..., cm]
			}
		}

		if (context.isPlaceholderResolver
		&& methodName.equals("resolvePlaceholder")
		&& methodDesc.equals("(Ljava/lang/String;)Ljava/lang/String;")
		&& Opcodes.ATHROW != opcode) {
			instrumentPropertyPlaceholder();
		}

		if (context.isPropertyResolver
		&& methodName.equals("getPropertyAsRawString")
		&& methodDesc.equals("(Ljava/lang/String;)Ljava/lang/String;")
		&& Opcodes.ATHROW != opcode) {
			instrumentPropertyPlaceholder();
		}

		if (context.isModules
		&& methodName.equals("defineModule")
		&& methodDesc.equals("(Ljava/lang/ClassLoader;Ljava/lang/module/ModuleDescriptor;Ljava/net/URI;)Ljava/lang/Module;")) {
			assert getReturnType().getInternalName().equals("java/lang/Module") :
				String.format("Expected return type to be java/lang/Module but got %s", getReturnType());
			// The Module returned by defineModule is passed through the Runtime hook, whose result
			// is returned instead.
			invokeStatic(runtimeType, onDefineModuleMethod);
			//   [..., cls]
		}

		if (doEnterExit) {
			//   [..., return]
			Method returnMethod;

			assert doEnterExit;
			switch (opcode) {
			case Opcodes.IRETURN:
			case Opcodes.LRETURN:
			case Opcodes.FRETURN:
			case Opcodes.DRETURN:
			case Opcodes.ARETURN:
				Type returnType = getReturnType();
				assert returnType.getSort() != Type.METHOD :
					String.format("Expected non-method type but got %s", returnType);

				// A long or double return value occupies two stack words and needs dup2. For
				// example, LRETURN of a long has getSize() == 2.
				if (returnType.getSize() == 1) dup();
				else dup2();
				//   [..., return, return]
				final ReturnKind type = emitValueLoad(getReturnType(), true);
				//   [..., return, shadow]
				switch (type) {
				case SHADOW: returnMethod= ShadowMethodVisitor.onReturnMethod; break;
				case NON_SHADOW: returnMethod= onReturnNonShadowMethod; break;
				case SHADOW_ARRAY: returnMethod= onReturnArrayMethod; break;
				case ANY: returnMethod= onReturnDynamicMethod; break;
				default: throw new AssertionError("Unhandled case: "+type);
				}
				break;

			case Opcodes.RETURN:
				returnMethod = onReturnVoidMethod;
				break;

			// Thrown exits are reported by the handler emitted in `visitMaxs`, so reporting them
			// here as well would report them twice.
			case Opcodes.ATHROW: // throwables are handled by the catch block
				return;

			default:
				throw new AssertionError("Unexpected return opcode: "+opcode);
			}

			// The invocation local must exist by now because `onEntered` stored into it whenever
			// doEnterExit is true.
			loadLocal(getInvocationLocal(true));
			//   [..., return, shadow, invocation]
			invokeStatic(runtimeType, returnMethod);
			//   [..., return]
		}
	}

	@Override
	public final void visitMaxs(final int maxStack, final int maxLocals)
	{
		/* Report exceptions thrown from the method body and rethrow them.
		 */
		if (doEnterExit) {
			// The handler is emitted here, after the whole body and before super.visitMaxs,
			// because ASM expects all code to come before visitMaxs.
			mark(endLabel);
			dup(); // the throwable value is required in two places
			//   [..., throwable, throwable]
			ReturnKind type = emitValueLoad(throwableType, false);
			// Throwable's shadow kind is expected to yield a plain Shadow, since `onThrow` takes a
			// Shadow rather than an Object.
			assert type == ReturnKind.SHADOW :
				String.format("Expected type == %s but got %s", ReturnKind.SHADOW, type);
			loadLocal(getInvocationLocal(true));
			//   [..., throwable, shadow, invocation]
			invokeStatic(runtimeType, onThrowMethod);
			//   [..., throwable]
			throwException();
		}

		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * Allocates the Invocation slot on first use. Exit paths pass true to assert that `onEntered`
	 * or `visitCode` has already created it.
	 */
	private int getInvocationLocal(boolean mustHaveBeenDefined)
	{
		assert invocationLocal >= 0 || !mustHaveBeenDefined :
			"Local variable to store the Invocation must have been created earlier";
		if (invocationLocal < 0) invocationLocal = newLocal(invocationType);
		return invocationLocal;
	}

	/**
	 * Matches only the exact no-argument readResolve returning Object; overloads with other
	 * descriptors do not match.
	 */
	static boolean isReadResolve(final String methodName, final String methodDescriptor) {
		if (methodName.equals("readResolve") && methodDescriptor.equals("()Ljava/lang/Object;")) {
			return true;
		}
		return false;
	}

	/**
	 * Assumes the instance for which the shadow will be created is in the local slot 0.
	 */
	static void emitNoInitConstruction(final GeneratorAdapter mv, final ShadowKind kind) {
		// Loads slot 0 as the new object, pushes the ShadowKind enum constant by name, and calls
		// `onNoInitObjectConstruction(Object, ShadowKind)`.
		mv.loadThis();
		//   [..., this]
		mv.getStatic(shadowKindType, kind.name(), shadowKindType);
		//   [..., this, kind]
		mv.invokeStatic(runtimeType, onNoInitConstructionWithTypeMethod);
		//   [...]
	}

	@Override
	public final String toString() {
		// Debug summary with flags written as 1/0, for example "static/ctor/clinit=0/1/0" for a
		// constructor. Locals show -1 when they were never allocated.
		TextBuilder d = new TextBuilder();
		d.append("MethodVisitor: method='");
		d.append(methodName);
		d.append(methodDesc);
		d.append("', static/ctor/clinit=");
		d.append(isStatic ? 1 : 0);
		d.append("/");
		d.append(isConstructor ? 1 : 0);
		d.append("/");
		d.append(isClinit ? 1 : 0);
		d.append(", serial/superjlo/callsuper=");
		d.append(isReadResolve ? 1 : 0);
		d.append("/");
		d.append(superIsObject ? 1 : 0);
		d.append("/");
		d.append(isSuperCall ? 1 : 0);
		d.append(", enterexit=");
		d.append(doEnterExit ? 1 : 0);
		d.append(", invocation/shadow=");
		d.append(invocationLocal);
		d.append("/");
		d.append(shadowLocal);
		return d.toString();
	}
}
