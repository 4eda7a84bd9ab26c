/*
 * Instruments classes as they load, then records metadata about the classes that were already
 * loaded. Each class that reaches transform is registered in a class hierarchy while a shared lock
 * is held, and is either excluded or rewritten by a ShadowClassVisitor through a
 * CommonSuperClassWriter. The constructor registers the transformer with retransformation enabled
 * and snapshots the classes already loaded. That snapshot drives shadow-kind decisions, the later
 * retransformLoadedClasses pass and recordStaticFields. Shadow kinds are computed lazily and
 * cached per ClassKey, and a class's kind depends on its superclass's kind and on whether any of
 * its interfaces were preloaded. The first instance constructed is kept as a static singleton for
 * getInstance.
 */
package com.zalviren.shaded.cover.ris.transform;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.util.ObjectList;
import com.zalviren.shaded.cover.ris.runtime.Metadata;
import com.zalviren.shaded.cover.ris.runtime.classmodel.Accessibility;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassHierarchy;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassInfo;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.classmodel.InstrumentationFilter;
import com.zalviren.shaded.cover.ris.runtime.util.CustomHashMap;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

/**
 * ClassFileTransformer
 * <p>
 * Instruments classes as they are loaded, decides the shadow kind of each class
 * and retransforms the classes that were loaded before it was registered.
 */
public final class ShadowTransformer implements AutoCloseable, ClassFileTransformer {

  /**
   * The Metadata name after RuntimeUtil.toClassName, the same conversion used below to turn
   * internal names into the dotted names that are compared against package prefixes.
   */
  public static final String metadataClassName = RuntimeUtil.toClassName("com/zalviren/shaded/cover/ris/runtime/Metadata");
  /**
   * Dotted names of the box types plus Number, String and Class. computeShadowKind never gives
   * these a retransformed or inheriting kind: they become PRISTINE when excluded or preloaded, and
   * NONE otherwise.
   */
  private static final ObjectList<String> boxedClassNames = new ObjectList<String>();

  static {
    boxedClassNames.add(Boolean.class.getName());
    boxedClassNames.add(Byte.class.getName());
    boxedClassNames.add(Character.class.getName());
    boxedClassNames.add(Short.class.getName());
    boxedClassNames.add(Integer.class.getName());
    boxedClassNames.add(Long.class.getName());
    boxedClassNames.add(Float.class.getName());
    boxedClassNames.add(Double.class.getName());
    boxedClassNames.add(Number.class.getName());
    boxedClassNames.add(String.class.getName());
    boxedClassNames.add(Class.class.getName());
  }

  /**
   * Membership test on dotted names, so a slash-qualified name such as java/lang/String never
   * matches.
   */
  public static boolean isBoxedClass(final String className) {
    return boxedClassNames.contains(className);
  }

  public static boolean isInstrumentable(final String slashQualifiedName) {
    final boolean isJdkClass = ClassHierarchy.isJdkClass(slashQualifiedName);
    // Metadata is always instrumentable, other classes only if they are not
    // JDK classes and lie under the configured prefix:
    if (slashQualifiedName.equals("com/zalviren/shaded/cover/ris/runtime/Metadata")) {
      return true;
    } else {
      return !isJdkClass && slashQualifiedName.startsWith(AgentConfig.target);
    }
  }

  public static boolean isMetadataClass(final String slashQualifiedName) {
    return slashQualifiedName.equals("com/zalviren/shaded/cover/ris/runtime/Metadata");
  }

  /**
   * Expects a dotted name. The second prefix already covers the first, so any name under
   * com.zalviren.shaded. matches.
   */
  public static boolean isShadowPackage(final String className) {
    return className.startsWith("com.zalviren.shaded.cover.ris.") || className.startsWith("com.zalviren.shaded.") || className.startsWith("com.zalviren.cover.ris.");
  }

  /**
   * Set only by the first constructor call; later instances leave it unchanged.
   */
  private static ShadowTransformer instance;

  /**
   * Supplied by the caller. transform holds it for the whole of doTransform, so hierarchy,
   * seenClasses and shadowKinds are updated one class at a time through that path.
   */
  private final Object lock;

  private final Instrumentation instrumentation;
  public final ClassHierarchy hierarchy;
  private final InstrumentationFilter shadowResolver;

  // this is a record of ALL classes seen by the Transformer.transform() method:
  private final ObjectList<ClassKey> seenClasses;

  // record the shadow kind for each class:
  private final CustomHashMap<ClassKey, ShadowKind> shadowKinds;

  // classes that were loaded before this transformer was registered:
  private final ObjectList<ClassKey> preloadedClasses;

  // the classes loaded at the time this transformer was registered:
  private final Class[] loadedClasses;

  // -----------------------------------------------------------------------

  public ShadowTransformer(final Instrumentation instrumentation, final Object lock) {
    this.instrumentation = instrumentation;
    this.hierarchy = new ClassHierarchy();
    this.seenClasses = new ObjectList<ClassKey>();
    this.shadowKinds = new CustomHashMap<ClassKey, ShadowKind>();
    this.preloadedClasses = new ObjectList<ClassKey>();
    this.shadowResolver = new InstrumentationFilter(hierarchy);

    this.lock = lock;

    if (instance == null) {
      instance = this;
    }
    // Registered with canRetransform set to true so that retransformLoadedClasses can later pass
    // the snapshot classes back through transform. Registering before taking the snapshot means a
    // class loaded afterwards reaches transform even though it is missing from the snapshot.
    instrumentation.addTransformer(this, true);

    this.loadedClasses = instrumentation.getAllLoadedClasses();
    // remember the classes loaded before the transformer was registered:
    for (final Class c : loadedClasses) {
      preloadedClasses.add(ClassKey.fromClass(c));
    }

    {
      // A second snapshot compared with the first: for example 500 classes and then 503 logs 3.
      // Those classes are missing from loadedClasses and preloadedClasses.
      final int advancedCount = instrumentation.getAllLoadedClasses().length - this.loadedClasses.length;
      if (advancedCount != 0) {
        Log.warn("%d classes loaded before the ClassFileTransformer was ready", advancedCount);
      }
    }

    // a sanity check:
    assert !preloadedClasses.contains(ClassKey.fromClass(Metadata.class)) : "Class Metadata has been loaded before the Transformer is registered";
  }

  /**
   * Returns null when the class is left as it is, which the ClassFileTransformer contract treats
   * as no transformation.
   */
  @Override
  public final byte[] transform(final ClassLoader loader, String internalClassName, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {

    synchronized (lock) {
      return doTransform(loader, internalClassName, classBeingRedefined, classfileBuffer);
    }
  }

  /**
   * Returns the rewritten bytes, or null when the class is excluded, left untouched as a listed
   * pristine class, or fails. internalClassName is reassigned from the parsed bytes so the catch
   * block logs the resolved name.
   */
  private byte[] doTransform(final ClassLoader loader, String internalClassName, final Class<?> classBeingRedefined, final byte[] classfileBuffer) {

    byte[] toAgent = null;
    final com.zalviren.shaded.cover.ris.runtime.Runtime.ThreadState runtimeState = com.zalviren.shaded.cover.ris.runtime.Runtime.currentState();
    // Suspends the thread's runtime state so the agent's own work here is not recorded. It is
    // restored after the class has been processed, or in the catch block on failure.
    final boolean stateSaved = runtimeState.suspend();
    boolean restored = false;

    // Taken only in debug mode and compared with a second snapshot after the try block.
    final Class[] before = !Log.debugEnabled ? null : instrumentation.getAllLoadedClasses();

    try {
      // register this class so that we can use it in further instrumentation
      // work, like determining super types and parameter types:
      final ClassKey ck = hierarchy.registerClass(classfileBuffer, loader);
      // The name parsed from the class bytes replaces the argument for the rest of the method.
      internalClassName = ck.internalName;
      // Reference comparison: the hierarchy may attribute the class to a loader other than the one
      // that called transform.
      if (!(ck.loader == loader)) {
        Log.warn("non-delegating class loader of type '%s' defined class '%s': this might break instrumentation", loader.getClass().getName(), ck.internalName);
      }
      com.zalviren.shaded.cover.ris.runtime.Runtime.stats.recordTransformedClass();

      {
        Log.dumpClass(ck.internalName, classfileBuffer, "before.");
      }

      // the reason for not instrumenting this class, or null to instrument it:
      final String excludeReason;
      // The agent's own packages are excluded, with Metadata as the one exception, matching the
      // special case in isInstrumentable.
      if (isShadowPackage(RuntimeUtil.toClassName(ck.internalName)) && !ck.internalName.equals("com/zalviren/shaded/cover/ris/runtime/Metadata")) {
        excludeReason = "agent code";
      } else if (ck.internalName.startsWith("jdk/internal/reflect/Generated")) {
        excludeReason = "java 9 reflection generated";
      } else if (seenClasses.contains(ck)) {
        // report this but not for lambdas:
        if (!ck.internalName.contains("$$Lambda$")) {
          // A repeated non-lambda class, for example one passed through again by
          // retransformClasses, is still instrumented after the warning.
          Log.warn("transformer: transforming already seen class: '%s'", ck.internalName);
          excludeReason = null;
        } else {
          excludeReason = "already seen lambda class";
        }
      } else {
        // The first sighting is recorded, so a later transform of the same key takes the branch
        // above.
        seenClasses.add(ck);
        excludeReason = null;
      }

      if (excludeReason == null) {
        // shadowKindOf may compute and cache kinds for the whole superclass chain of ck before
        // this call returns.
        final Accessibility accessDecision = shadowResolver.getDecision(ck);
        final ShadowKind shadowKind = shadowKindOf(ck);

        if (shadowKind == ShadowKind.PRISTINE) {
          // let the runtime know about the pristine class:
          com.zalviren.shaded.cover.ris.runtime.Runtime.registerPristine(ck);
        }

        // NONE combined with requiresAccessCheck arises for the boxed-name classes or from the
        // exception fallback in computeShadowKind. In that case the filter's decision is replaced
        // by one built only from a description.
        final Accessibility instrumentDecision = shadowKind == ShadowKind.NONE && accessDecision.requiresAccessCheck ?
                Accessibility.fromDescription("unable to determine shadow kind") : accessDecision;

        {
          if (!instrumentDecision.accessibleFromTarget || !instrumentDecision.localOrPrivate) {
            final String inaccessible = instrumentDecision.description;
          }
        }

        {
          // these pristine classes are left untouched:
          if (shadowKind == ShadowKind.PRISTINE && (ck.internalName.equals("java/lang/invoke/InnerClassLambdaMetafactory") || ck.internalName.equals("java/lang/reflect/Field") || ck.internalName.equals("java/lang/Class") || ck.internalName.equals("org/springframework/context/support/AbstractApplicationContext"))) {
          } else {
            // Every class not listed above is rewritten, including other pristine classes, with
            // instrumentDecision and shadowKind passed to the visitor.
            final ClassReader cr = new ClassReader(classfileBuffer);
            final int majorVersion = RuntimeUtil.readMajorVersion(cr);
            // Opcodes.V1_6 is major version 50. For example, a Java 8 class (major 52) gets its
            // stack map frames recomputed, while older classes only get their max stack and locals
            // recomputed.
            final int writerFlags = majorVersion >= Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
            // Uses ck.loader rather than the loader argument, since the two may differ (see the
            // non-delegating class loader warning above).
            final CommonSuperClassWriter writer = new CommonSuperClassWriter(ck.loader, hierarchy, cr, writerFlags);
            // The visitor wraps the writer, so every element the reader emits passes through the
            // shadow instrumentation before it is written.
            final ShadowClassVisitor visitor = new ShadowClassVisitor(this, writer, ck, instrumentDecision, shadowKind);
            // The original frames are dropped on reading because COMPUTE_FRAMES rebuilds them
            // after the bytecode has changed.
            cr.accept(visitor, ClassReader.SKIP_FRAMES);
            toAgent = writer.toByteArray();
            Log.dumpClass(ck.internalName, toAgent, "after.");
            if (Log.traceEnabled) {

            }
          }
        }
      }
      // Recording resumes before the proxy metadata call so that call is recorded. The restored
      // flag stops the catch block from restoring a second time.
      runtimeState.restore(stateSaved);
      restored = true;
      // record the interfaces of proxy classes:
      if (ClassHierarchy.isProxyClass(ck.internalName)) {
        // Metadata.proxyInterfaces is only valid when suspend reported a saved recording state.
        assert stateSaved : "Cannot record interfaces of proxy class";
        Metadata.proxyInterfaces(ck.internalName, hierarchy.getClassInfo(ck).interfaces);
      }
    } catch (Throwable t) {
      // Any failure, including one from the visitor or writer, leaves the class loading with its
      // original bytes.
      Log.warn("transformer: not instrumenting class '%s': %s", internalClassName, t);
      Log.warnThrowable(t);
      toAgent = null;
      if (!restored) {
        runtimeState.restore(stateSaved);
      }
    }

    // report on classes that have been class-loaded during this method call:
    if (Log.debugEnabled) {
      // Lists classes that appeared during this call, came from none of the listed prefixes, were
      // not in the before snapshot, and were never passed to transform.
      assert before != null : "Expected non-null before";
      final Class[] after = instrumentation.getAllLoadedClasses();
      if (before.length != after.length) {
        assert after.length > before.length : String.format("Expected after.length > before.length but after.length = %d and before.length = %d", after.length, before.length);
        // Sized by the growth in the loaded-class count. count tracks how many slots have been
        // filled.
        final Class[] newClasses = new Class[after.length - before.length];
        int count = 0;
        for (Class c : after) {
          final String className = c.getName();
          if (!className.startsWith("[") && !className.startsWith("com.zalviren.shaded.cover.ris.") && !className.startsWith("com.zalviren.shaded.") && !className.startsWith("java.lang.") && !className.startsWith("jdk.internal.") && !className.startsWith("sun.")) {
            boolean isPreloaded = false;
            for (final Class pre : before) {
              if (c == pre) {
                isPreloaded = true;
                break;
              }
            }
            if (!isPreloaded && !seenClasses.contains(ClassKey.fromClass(c))) {
              newClasses[count++] = c;
            }
          }
        }
        if (count > 0) {
          Log.warn("%d of %d classes loaded while transform() runs should have been pre-loaded:", count, after.length - before.length);
          for (int i = 0; i != count; i++) {
            Log.warn("%s", newClasses[i]);
          }
        }
      }
    }
    return toAgent;
  }

  /**
   * Cached per ClassKey. computeShadowKind calls back here for the superclass, so kinds are filled
   * in from the class upward through its superclass chain.
   */
  public final ShadowKind shadowKindOf(final ClassKey key) {
    return shadowKinds.computeIfAbsent(key, this::computeShadowKind);
  }

  /**
   * Checks are made in order: exclusion gives PRISTINE, preloaded gives a RETRANSFORMED kind or
   * PRISTINE, an interface gives INTERFACE, and a class needing access checks gets a kind chosen
   * from its superclass. Any other class, or any exception, gives NONE.
   */
  private ShadowKind computeShadowKind(final ClassKey ck) {

    try {
      final ClassInfo classInfo = hierarchy.getClassInfo(ck);
      final Accessibility instrumentDecision = shadowResolver.getDecision(ck);

      // Exclusion wins over every other rule, including the preloaded test.
      if (shadowResolver.exclusionReason(ck) != null) {
        return ShadowKind.PRISTINE;
      } else if (preloadedClasses.contains(ck)) {
        // classes loaded before the transformer was registered:
        if (instrumentDecision.requiresAccessCheck && !boxedClassNames.contains(RuntimeUtil.toClassName(ck.internalName))) {
          // Preloaded classes are already defined, so they can only be changed by
          // retransformation. Interfaces and classes are kept apart.
          return classInfo.isInterface() ? ShadowKind.RETRANSFORMED_INTERFACE : ShadowKind.RETRANSFORMED_CLASS;
        } else {
          return ShadowKind.PRISTINE;
        }
      } else if (classInfo.isInterface()) {
        return ShadowKind.INTERFACE;
      } else {
        if (instrumentDecision.requiresAccessCheck && !boxedClassNames.contains(RuntimeUtil.toClassName(ck.internalName))) {
          // superName can be null for java.lang.Object:
          final boolean superNoShadow;
          if (classInfo.superName == null) {
            superNoShadow = true;
          } else {
            // The superclass name is resolved against this class's loader, which may resolve it to
            // a different loader.
            final ClassKey superKey = ClassKey.resolve(classInfo.superName, ck.loader);
            final ShadowKind superKind = shadowKindOf(superKey);

            // True only when the superclass was not preloaded and its kind neither defines nor
            // inherits a shadow field.
            superNoShadow = !preloadedClasses.contains(superKey) && !superKind.definesShadowField && !superKind.inheritsShadowField;
          }

          if (superNoShadow) {
            // The IMPLEMENTS_RETRANSFORMED variant marks a class that also implements an interface
            // from the snapshot.
            return hasPreloadedSupertype(ck) ? ShadowKind.SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED : ShadowKind.SUPER_NOSHADOW;
          } else {
            final ClassKey superKey = ClassKey.resolve(classInfo.superName, ck.loader);
            // A class whose direct superclass is in the snapshot gets SUPER_RETRANSFORMED,
            // whatever its interfaces are.
            if (preloadedClasses.contains(superKey)) {
              return ShadowKind.SUPER_RETRANSFORMED;
            } else {
              // check whether the preloaded interfaces are implemented here and not by a superclass:
              final boolean inherit;

              // inherit is true when ck has a preloaded interface and none of its superclasses has
              // one. For example, C implements a preloaded interface while its superclass B has
              // none, so C gets INHERITS_IMPLEMENTS_RETRANSFORMED.
              if (hasPreloadedSupertype(ck)) {
                boolean inheritOrSuperInheritOfPreloadedInterfaces = true;
                final ClassKey[] superclasses = hierarchy.getSuperclasses(ck);

                for (ClassKey superclass : superclasses) {
                  if (hasPreloadedSupertype(superclass)) {
                    inheritOrSuperInheritOfPreloadedInterfaces = false;
                    break;
                  }
                }
                inherit = inheritOrSuperInheritOfPreloadedInterfaces;
              } else {
                inherit = false;
              }
              return inherit ? ShadowKind.INHERITS_IMPLEMENTS_RETRANSFORMED : ShadowKind.INHERITS;
            }
          }
        } else {
          return ShadowKind.NONE;
        }
      }
    } catch (Exception ex) {
      // An exception, for example while resolving ClassInfo, is logged and gives NONE, and that
      // result is cached like any other.
      final ShadowKind shadowKind = ShadowKind.NONE;
      Log.warn("setting shadow kind '%s' for class '%s' because: %s", shadowKind, ck, ex);
      return shadowKind;
    }
  }

  /**
   * Checks only the interfaces from getAllInterfaces. Superclasses are handled separately by the
   * callers.
   */
  private boolean hasPreloadedSupertype(final ClassKey ck) {
    // check whether any interface of this class was loaded before the transformer:
    for (final ClassKey itf : hierarchy.getAllInterfaces(ck)) {
      if (preloadedClasses.contains(itf)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each retransformClasses call re-enters transform for that class, this time with
   * classBeingRedefined set. A failure is logged and the loop continues with the next class.
   */
  public final void retransformLoadedClasses() {
    // retransform the classes loaded before this transformer was registered:

    Log.log("transformer: retransforming %d already-loaded classes", loadedClasses.length);
    for (final Class cl : loadedClasses) {
      final String skipReason = skipReason(cl);
      if (skipReason != null) {
      } else {
        try {
          instrumentation.retransformClasses(cl);
        } catch (Exception e) {
          Log.warn("transformer: unable to retransform class '%s'", cl.getName());
          Log.warnThrowable(e);
        }

        // doTransform suspends and restores the thread's runtime state, so recording must be back
        // on after each retransformation.
        assert com.zalviren.shaded.cover.ris.runtime.Runtime.currentState().isRecording() : "This thread should be recorded";
      }
    }

    Log.log("transformer: retransformation done");
  }

  /**
   * Returns null when the class should be retransformed; any other result is the reason to skip
   * it.
   */
  private static String skipReason(final Class<?> cl) {
    if (cl.isArray()) {
      return "array";
    } else {
      final String className = cl.getName();
      if (className.startsWith("java.lang.invoke.")) {
        if (className.equals("java.lang.invoke.InnerClassLambdaMetafactory")) {
          // The one java.lang.invoke class let through. doTransform still leaves it unrewritten
          // when its kind is PRISTINE.
          return null;
        } else {
          final String mavenShadingBug = "java.lang.invoke";
          return mavenShadingBug;
        }
      } else if (className.startsWith("sun.instrument.")) {
        final String instrumentationToPreventCircularProblems = "JVM instrumentation code";
        return instrumentationToPreventCircularProblems;
      } else if (className.contains("$$Lambda$")) {
        return "lambda class";
      } else {
        return null;
      }
    }
  }

  /**
   * Fails until a constructor has run.
   */
  public static ShadowTransformer getInstance() {
    if (instance == null) {
      throw new IllegalStateException("The Transformer is not yet ready");
    }
    return instance;
  }

  @Override
  public final void close() throws IOException {
    // Closes only the hierarchy; the transformer stays registered with the Instrumentation
    // instance.
    hierarchy.close();
  }

  // records the public static final fields of the classes loaded before this transformer:
  public final void recordStaticFields() {
    // Must be called while the current thread's runtime state is recording.
    assert com.zalviren.shaded.cover.ris.runtime.Runtime.currentState().isRecording() : "Cannot record static fields from old classes";
    // Uses the constructor's snapshot with the same skip rules as retransformation, and then also
    // skips agent packages and the sun. and jdk. prefixes.
    for (final Class cl : loadedClasses) {
      try {
        if (skipReason(cl) != null) {
        } else {
          final Class<?> classReflect = cl;
          if (isShadowPackage(classReflect.getName())) {
          } else if (classReflect.getName().startsWith("sun.") || classReflect.getName().startsWith("jdk.")) {
          } else if (Modifier.isPublic(classReflect.getModifiers()) && classReflect.getEnclosingClass() == null) {
            for (final Field f : classReflect.getDeclaredFields()) {
              recordStaticField(f);
            }
          }
        }
      } catch (Throwable t) {
        Log.warn("transformer: unable to collect static field values for class '%s':", cl.getName());
        Log.warnThrowable(t);
      }
    }
  }

  /**
   * Records the value of a public static final field (by reflection), unless
   * its type is a simple type.
   */
  private static void recordStaticField(final Field f) {
    final int access = f.getModifiers();
    // Only public static final fields are considered; any other field returns at once.
    if (!Modifier.isPublic(access) || !Modifier.isStatic(access) || !Modifier.isFinal(access)) {
      return;
    } else if (RuntimeUtil.isSimpleType(Type.getType(f.getType()))) {
      return;
    } else {
      Object value;
      try {
        // The instance argument is ignored for a static field. Reading the field can run the
        // declaring class's static initializer if it has not run yet.
        value = f.get(null);
      } catch (IllegalAccessException e) {
        Log.warn("transformer: failed to access public static field by java reflection: %s", f);
        Log.warnThrowable(e);
        return;
      }
      // Keyed by the declaring class's dotted name and the field name.
      Metadata.staticFinalField(f.getDeclaringClass().getName(), f.getName(), value);
    }
  }
}
