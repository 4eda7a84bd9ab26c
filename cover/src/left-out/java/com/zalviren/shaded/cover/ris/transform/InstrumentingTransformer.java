/*
 * Rewrites class bytes with ASM as classes are defined or retransformed, deciding per class
 * whether and how to instrument it. The constructor registers the transformer with
 * retransformation enabled and snapshots the classes already loaded; that snapshot later drives
 * retransformLoaded and recordStaticFields. Each transform callback holds the caller's lock and
 * calls instrument, which records the class in the hierarchy database, applies exclusion rules,
 * and gets a memoized TransformState from computeState, which may recurse into the superclass.
 * Instrumented bytes flow through ClassReader, JsrInliningVisitor, ClassInstrumenter and
 * CommonSuperWriter. Work runs inside a Runtime guard that is restored on every path.
 */
package com.zalviren.shaded.cover.ris.transform;

import com.zalviren.shaded.cover.ris.runtime.AgentSettings;
import com.zalviren.shaded.cover.ris.runtime.Metadata;
import com.zalviren.shaded.cover.ris.runtime.Runtime;
import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassFilter;
import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassHierarchy;
import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassIdentity;
import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassInfo;
import com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassPlan;
import com.zalviren.shaded.cover.ris.runtime.util.DiagnosticLog;
import com.zalviren.shaded.cover.ris.runtime.util.IdentitySet;
import com.zalviren.shaded.cover.ris.runtime.util.KeyedMap;
import com.zalviren.shaded.cover.ris.runtime.util.ReflectionUtil;
import com.zalviren.shaded.cover.ris.transform.asm.CommonSuperWriter;
import com.zalviren.shaded.cover.ris.transform.asm.JsrInliningVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

/**
 * The ClassFileTransformer of the agent.
 *
 * An instance of this class registers itself with the {@link Instrumentation} on construction
 * and instruments classes as they are loaded. Classes that were already loaded at that time
 * are remembered and can be retransformed with {@link #retransformLoaded()}.
 */
public final class InstrumentingTransformer implements ClassFileTransformer {

    /**
     * Holds the first transformer constructed; later instances register with the JVM but are never
     * stored here, and getInstance throws until this is set.
     */
    private static InstrumentingTransformer instance;

    /**
     * Supplied by the caller; transform holds it for the whole instrument call, so only one
     * callback at a time uses the shared caches below.
     */
    private final Object lock;

    /** Instrumentation object used to retransform preloaded classes */
    private final Instrumentation instrumentation;

    /**
     * Class hierarchy database.
     */
    public final ClassHierarchy classInfoCache;

    /**
     * Built on classInfoCache; yields the ClassPlan and any exclusion reason for a class identity.
     */
    private final ClassFilter classPlanner;

    /**
     * Identities that have already passed through instrument; a repeat arrival of a lambda class
     * is skipped, while any other repeat is logged and instrumented again.
     */
    private final IdentitySet<ClassIdentity> seenClasses;

    /**
     * Memoizes computeState per identity, so the superclass chain is evaluated only once per
     * class.
     */
    private final KeyedMap<ClassIdentity, TransformState> stateCache;

    /**
     * Identities from the registration snapshot; membership here selects the RETRANSFORMED states
     * in computeState.
     */
    private final IdentitySet<ClassIdentity> preloadedClasses;

    /**
     * Classes already loaded when the transformer was registered.
     */
    private final Class[] loadedClasses;

    /**
     * Because && binds tighter than ||, this matches the Metadata class, or any non-platform name
     * that starts with AgentSettings.TARGET.
     */
    public static boolean isIgnoredName(final String internalName) {
        return internalName.equals("com/zalviren/shaded/cover/ris/runtime/Metadata") ||
            !ClassHierarchy.isPlatformClass(internalName) && internalName.startsWith(AgentSettings.TARGET);
    }

    /**
     * Same exact name that instrument exempts from its agent-runtime exclusion.
     */
    public static boolean isMetadataClass(final String internalName) {
        return internalName.equals("com/zalviren/shaded/cover/ris/runtime/Metadata");
    }

    /**
     * Creates a transformer and registers it with the given instrumentation.
     *
     * The classes loaded at that point are remembered as preloaded classes.
     */
    public InstrumentingTransformer(final Instrumentation instrumentation, final Object lock) {
        this.instrumentation = instrumentation;
        this.classInfoCache = new ClassHierarchy();
        this.seenClasses = new IdentitySet<ClassIdentity>();
        this.stateCache = new KeyedMap<ClassIdentity, TransformState>();
        this.preloadedClasses = new IdentitySet<ClassIdentity>();
        this.classPlanner = new ClassFilter(this.classInfoCache);
        this.lock = lock;
        // Only the first transformer is kept; any later one still registers below.
        if (instance == null) {
            instance = this;
        }

        // The true flag enables retransformation, which retransformLoaded needs. Registering
        // before taking the snapshot means no class loaded in between escapes the transformer.
        instrumentation.addTransformer(this, true);

        // remember the classes loaded before the transformer was registered
        this.loadedClasses = instrumentation.getAllLoadedClasses();

        // Every snapshot class becomes preloaded, arrays included; classSkipReason filters arrays
        // only later.
        for (Class loadedClass : loadedClasses) {
            preloadedClasses.add(ClassIdentity.fromClass(loadedClass));
        }

        // Counts classes loaded between the snapshot and this second query. For example, a
        // snapshot of 1200 followed by 1203 logs 3.
        int racecars = instrumentation.getAllLoadedClasses().length - loadedClasses.length;
        if (racecars != 0) {
            DiagnosticLog.log("%d classes loaded before the ClassFileTransformer was ready", racecars);
        }
    }

    /**
     * Routes the transform call to thread safe instrumentation.
     */
    @Override
    public final byte[] transform(final ClassLoader loader,
                                  String internalName, final Class<?> classBeingRedefined,
                                  final ProtectionDomain domain, byte[] classfileBuffer) {
        // Serializes callbacks, which the JVM may issue from several threads at once.
        synchronized (lock) {
            return instrument(loader, internalName, classBeingRedefined, classfileBuffer);
        }
    }

    /**
     * Reasons a class bypasses instrumentation entirely; when one is set, instrument returns null
     * and the original bytes are used.
     */
    private enum DontInstrumentBecause {
        AGENT_CODE("agent code"),
        REFLECTION_GENERATED("java 9 reflection generated"),
        SEEN("already seen lambda class");

        final String because;

        DontInstrumentBecause(String because) {
            this.because = because;
        }
    }

    /**
     * Checks whether any of a predetermined set of packages matches, and if not, instruments the
     * Class transmitted.
     */
    private byte[] instrument(
        final ClassLoader loader, String slashedName, final Class<?> classBeingRedefined,
        final byte[] classfileBuffer
    ) {
        // pristine records the guard's earlier enabled state; it is restored exactly once, either
        // at the end of the try block or in the catch.
        final Runtime.Guard guard = Runtime.enter();
        boolean pristine = guard.wasEnabled();

        // A null result tells the JVM to keep the class bytes unchanged.
        byte[] ret = null;
        boolean restored = false;

        // Snapshot taken only when diagnostics are on; warnUnloadedClasses returns before touching
        // it otherwise.
        Class[] loaded = !DiagnosticLog.enabled ? null : instrumentation.getAllLoadedClasses();

        try {
            // Parses the buffer. From here on slashedName is the parsed name, so the failure log
            // uses it; if parsing throws, the JVM-supplied name is logged instead.
            final ClassIdentity identity = classInfoCache.registerClass(classfileBuffer, loader);

            slashedName = identity.internalName;
            // The registered identity resolved to a different loader than the one defining the
            // class.
            if (identity.loader != loader) {
                DiagnosticLog.log(
                    "non-delegating class loader of type '%s' defined class '%s': this might break instrumentation",
                    loader.getClass().getName(),
                    identity.internalName
                );
            }

            Runtime.instance.checkpoint();

            DiagnosticLog.dumpClass(identity.internalName, classfileBuffer, "before.");

            DontInstrumentBecause why = null;

            // Exclusion checks run before the seen check, so agent, ASM and generated reflection
            // classes are never added to seenClasses. Metadata is exempt from the runtime-package
            // rule and can be instrumented.
            if (identity.internalName.startsWith("com/zalviren/shaded/cover/ris/runtime/")
                && !identity.internalName.equals("com/zalviren/shaded/cover/ris/runtime/Metadata")) {
                why = DontInstrumentBecause.AGENT_CODE;
            }
            else if (identity.internalName.startsWith("com/zalviren/shaded/cover/ris/transform/")) {
                why = DontInstrumentBecause.AGENT_CODE;
            }
            else if (identity.internalName.startsWith("com/zalviren/shaded/org/objectweb/asm/")) {
                why = DontInstrumentBecause.AGENT_CODE;
            }
            else if (identity.internalName.startsWith("jdk/internal/reflect/Generated")) {
                why = DontInstrumentBecause.REFLECTION_GENERATED;
            }
            else if (seenClasses.contains(identity)) {
                if (identity.internalName.contains("$$Lambda$")) {
                    why = DontInstrumentBecause.SEEN;
                }
                else {
                    DiagnosticLog.log(
                        "transformer: transforming already seen class: '%s'", identity.internalName
                    );
                }
            }
            else {
                seenClasses.add(identity);
            }

            if (why == null) {
                final ClassPlan plan = classPlanner.planFor(identity);
                final TransformState state = getState(identity);
                // A PRISTINE state is reported to the runtime even when the class ends up
                // uninstrumented.
                if (state == TransformState.PRISTINE) {
                    Runtime.markPristine(identity);
                }

                // The four classes matched by isSkippedClass are rewritten even when the plan and
                // state would not request it.
                if (plan.instrument || state.doInstrument || isSkippedClass(identity)) {

                    final ClassReader reader = new ClassReader(classfileBuffer);
                    final ClassWriter writer = new CommonSuperWriter(
                        identity.loader, classInfoCache, reader
                    );

                    final ClassInstrumenter classInstrumenter =
                        new ClassInstrumenter(this, writer, identity, plan, state);

                    // Chain order: reader events go through the JSR visitor, then
                    // ClassInstrumenter, which writes to the writer.
                    final JsrInliningVisitor jsrGuard = new JsrInliningVisitor(
                        classInstrumenter,
                        identity.loader,
                        classInfoCache,
                        8
                    );

                    // EXPAND_FRAMES hands the visitors stack map frames in uncompressed form.
                    reader.accept(jsrGuard, ClassReader.EXPAND_FRAMES);

                    final byte[] transformed = writer.toByteArray();

                    DiagnosticLog.dumpClass(identity.internalName, transformed, "after.");

                    ret = transformed;
                }
            }
            // Restored before Metadata is called; restored is set so the catch does not restore a
            // second time.
            guard.restore(pristine);
            restored = true;

            // Runs even when instrumentation was skipped, so proxy interfaces are recorded for
            // every proxy class that reaches this point.
            if (ClassHierarchy.isProxyClass(identity.internalName)) {
                assert pristine : "Cannot record interfaces of proxy class";
                Metadata.proxyInterfaces(
                    identity.internalName,
                    classInfoCache.getInfo(identity).interfaces
                );
            }
        }
        catch (Throwable oopsie) {
            // A throw from the proxy recording happens after the restore, and this check prevents
            // a double restore.
            if (!restored) {
                guard.restore(pristine);
            }
            DiagnosticLog.log(
                "transformer: not instrumenting class '%s': %s", slashedName, oopsie
            );
            DiagnosticLog.log(oopsie);
            // Any failure degrades to loading the class unmodified instead of failing the class
            // definition.
            ret = null;
        }
        // Runs on both the success and the failure path.
        warnUnloadedClasses(loaded);
        return ret;
    }

    /**
     * Logs classes that were loaded while a transform callback ran and were not preloaded.
     */
    private void warnUnloadedClasses(Class[] loaded) {
        // When diagnostics are on, instrument has always passed a non-null snapshot.
        if (!DiagnosticLog.enabled) return;
        assert loaded != null;
        Class[] recentlyLoaded = instrumentation.getAllLoadedClasses();
        // Unchanged count means nothing new needs to be reported.
        if (loaded.length == recentlyLoaded.length) return;
        assert recentlyLoaded.length > loaded.length;

        // Sized by the count difference, e.g. 1205 now versus 1200 before gives room for 5
        // entries.
        Class[] alien = new Class[recentlyLoaded.length - loaded.length];
        int cnt = 0;

        // Skips arrays, shaded agent and library classes, and java.lang classes; the first package
        // prefix is already covered by the broader shaded prefix.
        outer: for (Class clazz : recentlyLoaded) {
            String internal = clazz.getName();
            if (internal.startsWith("[")
                || internal.startsWith("com.zalviren.shaded.cover.ris.")
                || internal.startsWith("com.zalviren.shaded.")
                || internal.startsWith("java.lang.")) {
                continue;
            }

            // Compares by reference against the earlier snapshot with a linear scan for each
            // class.
            for (Class original : loaded) {
                if (clazz == original) {
                    continue outer;
                }
            }

            // The specially handled classes are expected to load during transformation and are not
            // reported.
            if (isSkippedClass(ClassIdentity.fromClass(clazz))) {
                continue;
            }
            alien[cnt++] = clazz;
        }

        if (cnt > 0) {
            // Reports how many of the new classes were listed out of all new ones, e.g. "2 of 5".
            DiagnosticLog.log("%d of %d classes loaded while transform() runs should have been pre-loaded:", cnt, recentlyLoaded.length - loaded.length);
            for (int i = 0; i < cnt; ++i) {
                DiagnosticLog.log("%s", alien[i]);
            }
        }
    }

    /**
     * Whether the class is one of the specially handled JDK and Spring classes.
     *
     * @param identity the class that is currently being transformed.
     */
    public static boolean isSkippedClass(final ClassIdentity identity) {
        // Exact internal-name matches only; instrument forces rewriting of these, and
        // warnUnloadedClasses does not report them.
        return
            identity.internalName.equals("java/lang/invoke/InnerClassLambdaMetafactory")
                || identity.internalName.equals("java/lang/reflect/Field")
                || identity.internalName.equals("java/lang/Class")
                || identity.internalName.equals("org/springframework/context/support/AbstractApplicationContext");
    }

    /**
     * Returns the cached transform state of a class, computing it on first use.
     */
    public final TransformState getState(final ClassIdentity identity) {
        // First use runs computeState, which may call back here for the superclass before this
        // entry is stored.
        return stateCache.computeIfAbsent(identity, this::computeState);
    }

    /**
     * Check order matters: exclusion wins over everything, preloading over interface status, and
     * interface status over the plan. As a result, a preloaded interface that is planned becomes
     * RETRANSFORMED_INTERFACE, not INTERFACE.
     */
    private TransformState computeState(ClassIdentity identity) {
        ClassInfo info = classInfoCache.getInfo(identity);

        ClassPlan plan = classPlanner.planFor(identity);

        if (classPlanner.exclusionReason(identity) != null) {
            return TransformState.PRISTINE;
        }

        if (preloadedClasses.contains(identity)) {
            if (!plan.instrument) return TransformState.PRISTINE;

            return info.isInterface() ? TransformState.RETRANSFORMED_INTERFACE : TransformState.RETRANSFORMED_CLASS;
        }

        if (info.isInterface()) {
            return TransformState.INTERFACE;
        }

        if (!plan.instrument) {
            return TransformState.NONE;
        }

        final boolean noShadow;

        // Only a class without a superclass has a null superName; it can inherit no shadow field.
        if (info.superName == null) {
            noShadow = true;
        }
        else {
            final ClassIdentity superIdentity = ClassIdentity.fromNameAndLoader(
                info.superName, identity.loader
            );

            final TransformState superState = getState(superIdentity);

            // noShadow holds only if the superclass is not preloaded and its state neither defines
            // nor inherits the shadow field.
            noShadow = !preloadedClasses.contains(superIdentity)
                && !superState.definesShadowField
                && !superState.inheritsShadowField;
        }

        if (noShadow) {
            // Without an inherited shadow, the state still notes whether any supertype was
            // preloaded.
            if (hasPreloadedSuper(identity)) {
                return TransformState.SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED;
            }

            return TransformState.SUPER_NOSHADOW;
        }

        final ClassIdentity superIdentity = ClassIdentity.fromNameAndLoader(
            info.superName, identity.loader
        );

        // A preloaded direct superclass takes priority over the interface analysis below.
        if (preloadedClasses.contains(superIdentity)) {
            return TransformState.SUPER_RETRANSFORMED;
        }

        // doneIF is true when some supertype is preloaded but no entry of superTypesOf has a
        // preloaded supertype of its own; any such entry forces plain INHERITS.
        boolean doneIF;
        if (hasPreloadedSuper(identity)) {
            doneIF = true;
            for (ClassIdentity iface : classInfoCache.superTypesOf(identity)) {
                if (hasPreloadedSuper(iface)) {
                    doneIF = false;
                    break;
                }
            }
        }
        else {
            doneIF = false;
        }

        if (doneIF) {
            return TransformState.INHERITS_IMPLEMENTS_RETRANSFORMED;
        }
        return TransformState.INHERITS;
    }

    /**
     * Checks only the supertypes, not the identity itself; with no supertypes the result is false.
     */
    private boolean hasPreloadedSuper(final ClassIdentity identity) {
        for (ClassIdentity superType : classInfoCache.allSupertypesOf(identity)) {
            if ((preloadedClasses.contains(superType))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls {@link Instrumentation#retransformClasses(Class[])} for classes loaded before the
     * ClassFileTransformer was registered, passing them to the ClassFileTransformer callback.
     */
    public final void retransformLoaded() {
        // Each retransformClasses call below re-enters transform on this transformer, holding the
        // lock there.
        DiagnosticLog.info("transformer: retransforming %d already-loaded classes", loadedClasses.length);

        // Retransforms one class at a time, so a failure affects only that class; only Exception
        // is caught, and an Error ends the loop.
        for (final Class clazz : loadedClasses) {
            final String skip = classSkipReason(clazz);
            if (skip == null) {
                try {
                    // call the VM to start the transformation of preloaded classes
                    instrumentation.retransformClasses(clazz);
                }
                catch (Exception e) {
                    DiagnosticLog.log("transformer: unable to retransform class '%s'", clazz.getName());
                    DiagnosticLog.log(e);
                }
            }
        }
        DiagnosticLog.info("transformer: retransformation done");
    }

    /**
     * <code>null</code> if the class should be retransformed. Otherwise,
     * reports a reason for the class to be skipped.
     */
    private static String classSkipReason(final Class<?> clazz) {
        // Arrays are checked first, since they have no class file to transform.
        if (clazz.isArray()) {
            return "array";
        }

        final String name = clazz.getName();

        if (name.startsWith("java.lang.invoke.")) {
            // The one java.lang.invoke class kept, matching the entry in isSkippedClass.
            if (name.equals("java.lang.invoke.InnerClassLambdaMetafactory")) {
                return null;
            }

            return "java.lang.invoke";
        }

        if (name.startsWith("sun.instrument.")) {
            return "JVM instrumentation code";
        }

        // Generated lambda classes are skipped here, just as their repeat callbacks are skipped in
        // instrument.
        if (name.contains("$$Lambda$")) {
            return "lambda class";
        }

        return null;
    }

    public static InstrumentingTransformer getInstance() {
        // Fails until the first constructor call has stored the instance.
        if (instance == null) throw new IllegalStateException("The Transformer is not yet ready");

        return instance;
    }

    /**
     * Records the public static final fields of the preloaded classes that are not skipped
     * for retransformation with the {@link Metadata}.
     */
    public final void recordStaticFields() {
        // The assertion requires a fresh guard; the finally restores the guard's own earlier state
        // even if recording throws.
        final Runtime.Guard guard = Runtime.enter();
        assert guard.isFresh(): "Cannot record static fields from old classes";

        try {
            for (final Class aClass : loadedClasses) {
                // Uses the same skip rules as retransformLoaded, so arrays, lambdas and most
                // java.lang.invoke classes are not read.
                if (InstrumentingTransformer.classSkipReason(aClass) == null) {
                    try {
                        recordPublicStaticFinals(aClass);
                    }
                    catch (LinkageError e) {
                        DiagnosticLog.log("transformer: failed to record static fields of class '%s'", aClass.getName());
                        DiagnosticLog.log(e);
                    }
                }
            }
        }
        finally {
            guard.restore(guard.wasEnabled());
        }
    }

    /**
     * Registers public static final fields of a public top-level class with the {@link Metadata}.
     */
    private void recordPublicStaticFinals(final Class<?> clazz) {
        // Name prefixes are dotted binary names, as returned by Class.getName.
        if (clazz.getName().startsWith("sun.") || clazz.getName().startsWith("jdk.")) {
            return; // skip sun.* and jdk.* classes
        }

        // Only public top-level classes qualify; nested classes, even public ones, are skipped.
        if (!Modifier.isPublic(clazz.getModifiers())
            || clazz.getEnclosingClass() != null) {
            return;
        }

        for (final Field f : clazz.getDeclaredFields()) {
            final int mod = f.getModifiers();
            // Fields must be public, static and final, and their type must not be excluded by
            // ReflectionUtil.
            if (Modifier.isPublic(mod)
                && Modifier.isStatic(mod)
                && Modifier.isFinal(mod)
                && !ReflectionUtil.isExcluded(Type.getType(f.getType()))) {
                final Object value;
                try {
                    // The null receiver works because the field is static; the value may be null.
                    value = f.get(null);
                }
                catch (IllegalAccessException e) {
                    DiagnosticLog.log("transformer: failed to access public static field by java reflection: %s", f);
                    DiagnosticLog.log(e);
                    continue;
                }

                // Keyed by the declaring class's dotted name and the field name.
                Metadata.staticFinalField(f.getDeclaringClass().getName(), f.getName(), value);
            }
        }
    }
}
