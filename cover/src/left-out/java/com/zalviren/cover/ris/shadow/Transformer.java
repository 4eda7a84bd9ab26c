/*
 * Rewrites class files into a shadow-instrumented form as a ClassFileTransformer. transform runs
 * callers one at a time under a single lock. instrumentClass registers the class and saves and
 * restores the thread's recording flag. traceTransform filters through checkDenyList, picks a
 * ShadowKind and runs ShadowClassVisitor over ASM. getShadowKind decides each class's kind from
 * its hierarchy, caching the result per ClassIdentity and recursing into superclasses, so a
 * subclass's kind depends on its ancestors' cached kinds. seenClasses is shared between the deny
 * list and the debug check for classes loaded during a transformation, and a null result leaves
 * the class unmodified.
 */
package com.zalviren.cover.ris.shadow;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.cover.ris.runtime.AgentRuntime;
import com.zalviren.cover.ris.runtime.Metadata;
import com.zalviren.cover.ris.runtime.classinfo.Accessibility;
import com.zalviren.cover.ris.runtime.classinfo.ClassFilter;
import com.zalviren.cover.ris.runtime.classinfo.ClassHierarchy;
import com.zalviren.cover.ris.runtime.classinfo.ClassIdentity;
import com.zalviren.cover.ris.runtime.classinfo.ClassInfo;
import com.zalviren.cover.ris.runtime.util.Log;
import com.zalviren.cover.ris.runtime.util.Names;
import com.zalviren.cover.ris.runtime.util.ObjectMap;
import com.zalviren.cover.ris.runtime.util.ObjectSet;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassWriter;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import javax.annotation.Nullable;

/**
 * The {@link Transformer} rewrites classes to their <em>shadow rewritten</em> form.
 */
public final class Transformer implements AutoCloseable, ClassFileTransformer {

  /**
   * Returned by getInstance, which throws while this is still null.
   */
  private static Transformer INSTANCE;

  /**
   * Tests to find out if the given class belongs to
   * the agent and should therefore be excluded from
   * transformation.
   * Also see {@link ClassHierarchy#isJdkClass(String)}.
   *
   * @param className the class name in internal Java form.
   * @return true if the class is investigator class
   */
  public static boolean isAgentClass(final String className) {
    // We allow the metadata class, even though it is part of the agent
    final boolean isJdkClass = ClassHierarchy.isJdkClass(className);
    // True for the Metadata class whatever its package test says, or for a non-JDK class whose
    // internal name starts with AgentConfig.target; a JDK class never passes the prefix test.
    return className.equals("com/zalviren/cover/ris/runtime/Metadata")
      || !isJdkClass && className.startsWith(AgentConfig.target);
  }

  /**
   * Test whether the class being visited is the {@link Metadata}
   * class.
   */
  public static boolean isMetadataClass(final String className) {
    return className.equals("com/zalviren/cover/ris/runtime/Metadata");
  }

  /**
   * Test whether the given class name is one of the Java classes
   * that are never retransformed.
   */
  public static boolean isBoxedTypeName(final String className) {
    // Entries are dotted names from Class.getName, e.g. "java.lang.Integer", so an internal name
    // such as "java/lang/Integer" has to go through Names.toClassName first, as computeShadowKind
    // does.
    return boxedTypeNames.contains(className);
  }

  /**
   * Dotted form of the Metadata internal name that the methods above compare against.
   */
  public static final String METADATA_CLASS_NAME =
      Names.toClassName("com/zalviren/cover/ris/runtime/Metadata");

  /**
   * Java classes that are never retransformed, even when they
   * are among the shadowed classes.
   */
  private static final ObjectSet<String> boxedTypeNames;
  static {
    // Eight primitive wrappers plus Number, String and Class; computeShadowKind gives these
    // PRISTINE when they are in shadowClasses, INTERFACE if they are interfaces, and NONE
    // otherwise, never a rewritten kind.
    boxedTypeNames = new ObjectSet<>();

    boxedTypeNames.add(Boolean.class.getName());
    boxedTypeNames.add(Byte.class.getName());
    boxedTypeNames.add(Character.class.getName());
    boxedTypeNames.add(Short.class.getName());
    boxedTypeNames.add(Integer.class.getName());
    boxedTypeNames.add(Long.class.getName());
    boxedTypeNames.add(Float.class.getName());
    boxedTypeNames.add(Double.class.getName());

    boxedTypeNames.add(Number.class.getName());
    boxedTypeNames.add(String.class.getName());
    boxedTypeNames.add(Class.class.getName());
  }

  /**
   * Fails with IllegalStateException rather than returning null while no instance has been set.
   */
  public static Transformer getInstance() {
    if (INSTANCE == null) {
      throw new IllegalStateException("The Transformer is not yet ready");
    }
    return INSTANCE;
  }

  /**
   * Gate ensuring that only one thread at a time uses the {@link Transformer}.
   */
  private Object lock;

  /**
   * Java agent instrumentation data.
   */
  private Instrumentation instrumentation;

  /**
   * Registers incoming class bytes, answers ClassInfo and supertype queries for shadow-kind
   * decisions, and is handed to the class writer; close closes it.
   */
  public ClassHierarchy classInfoReader;

  /**
   * The {@link ClassFilter} determines
   * the accessibility of each class.
   */
  private ClassFilter shadowInfoFinder;

  /**
   * The set of seen classes, used to ensure we only process each class
   * identity once.
   */
  private ObjectSet<ClassIdentity> seenClasses;

  /**
   * Stores the shadow kind of each class.
   */
  private ObjectMap<ClassIdentity, ShadowKind> shadowKindCache;

  /**
   * The shadowed classes.
   */
  private ObjectSet<ClassIdentity> shadowClasses;

  /**
   * Assigns nothing, so lock and the other fields have to be set before transform is called, since
   * transform synchronizes on lock.
   */
  Transformer() {
  }

  @Nullable
  @Override
  public final byte[] transform(
      @Nullable ClassLoader loader, String className,
      @Nullable Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classfileBuffer) {
    // Serializes every transformation, because seenClasses, shadowKindCache and classInfoReader
    // are read and updated during each one.
    synchronized (lock) {
      return instrumentClass(loader, className, classBeingRedefined, classfileBuffer);
    }
  }

  @Nullable
  private byte[] instrumentClass(
      @Nullable ClassLoader loader, String className,
      @Nullable Class<?> classBeingRedefined, byte[] classBytes
  ) {
    AgentRuntime.ThreadState threadState = AgentRuntime.currentThreadState();
    // Taken before any work so it can be put back on the failure path as well as after a
    // successful transform.
    final boolean recordingFlag = threadState.takeRecordingFlag();

    Class<?>[] before = null;
    // Snapshot of loaded classes, taken only in debug mode, compared afterwards to spot classes
    // loaded as a side effect of transforming this one.
    if (Log.debugEnabled) {
      before = instrumentation.getAllLoadedClasses();
    }

    byte[] result;
    try {
      Log.trace("transformer: === transform begin ===");

      // Registration yields the identity used from here on; className is replaced by its internal
      // name so every later log message uses the registered name.
      final ClassIdentity identity = classInfoReader.registerClass(classBytes, loader);
      className = identity.internalName;

      // The registered identity's loader can differ from the loader asking for the transformation;
      // only a warning is logged and the class is still transformed.
      if (identity.loader != loader) {
        Log.warn("non-delegating class loader of type '%s' defined class '%s': this might break instrumentation",
          loader.getClass().getName(), identity.internalName);
      }

      // Statistics are reset for each transformed class before the rewrite starts.
      AgentRuntime.runtimeStats.reset();

      result = traceTransform(classBytes, classBeingRedefined, identity);

      // Restore the recording flag to avoid side effects on
      // non-agent code
      threadState.setRecording(recordingFlag);
      // Proxy classes also require the recording flag to have been set, which is checked only with
      // assertions enabled, and make sure Metadata is loaded before returning.
      if (ClassHierarchy.isProxyClass(identity.internalName)) {
        assert recordingFlag : "Cannot record interfaces of proxy class";

        final String[] interfaces = classInfoReader.infoOf(identity).interfaces;
        Metadata.ensureLoaded();
      }
    } catch (Throwable throwable) {
      // Any failure, Errors included, is logged and yields null so the JVM keeps the original
      // bytes; the flag is restored here too because the restore after traceTransform was skipped.
      threadState.setRecording(recordingFlag);
      // Instrumentation errors should not interfere with user code
      Log.warn("transformer: not instrumenting class '%s': %s", className, throwable);
      Log.warn(throwable);
      result = null;
    }

    if (Log.debugEnabled) {
      assert before != null : "Expected non-null before";
      final Class<?>[] after = instrumentation.getAllLoadedClasses();
      // Only a changed class count triggers the comparison, and the assertion below expects the
      // count to have grown.
      if (before.length != after.length) {
        assert after.length > before.length : String.format(
            "Expected after.length > before.length but after.length = %d and before.length = %d",
            after.length, before.length);
        Class<?>[] diff = new Class<?>[after.length - before.length];
        int diffCount = 0;

        for (final Class<?> c : after) {
          final String name = c.getName();
          // Arrays, agent and shaded classes, and java.lang., jdk.internal. and sun. classes are
          // never reported.
          if (name.startsWith("[")) { // skip [L..., [B etc.
            continue;
          }

          if (name.startsWith("com.zalviren.cover.ris.")) {
            continue; // ignore changes in investigator class
          }
          if (name.startsWith("com.zalviren.shaded.")) {
            continue; // ignore changes in investigator class (that we haven't shadow rewritten)
          }

          // Skip core packages
          if (name.startsWith("java.lang.")) {
            continue;
          }
          if (name.startsWith("jdk.internal.")) {
            continue;
          }
          if (name.startsWith("sun.")) {
            continue;
          }

          boolean found = false;
          // A linear scan for each class, so this costs before.length times after.length identity
          // comparisons; it runs only in debug mode.
          for (final Class<?> l : before) {
            if (c == l) {
              // We want object identity not object equality
              found = true;
              break;
            }
          }

          // Classes already in seenClasses went through checkDenyList themselves, so only classes
          // the transformer has not yet seen are reported.
          if (!found && !seenClasses.contains(ClassIdentity.fromClass(c))) {
            diff[diffCount++] = c;
          }
        }

        if (diffCount > 0) {
          Log.warn("%d of %d classes loaded while transform() runs should have been pre-loaded:", diffCount, after.length - before.length);
          for (int i = 0; i < diffCount; i++) {
            Log.warn("%s", diff[i]);
          }
        }
      }
    }

    Log.trace("transformer: === transform end ===");
    return result;
  }

  @Nullable
  private byte[] traceTransform(
      byte[] classBytes, final @Nullable Class<?> classBeingRedefined, ClassIdentity identity) {
    // For a bootstrap class the loader is null, so the type name logs as null and
    // System.identityHashCode gives 0.
    Log.trace("transformer: name '%s', loader '%s/%d', redefined '%s', tid %d",
        identity.internalName,
        identity.loader != null ? identity.loader.getClass().getName() : null,
        System.identityHashCode(identity.loader),
        classBeingRedefined,
        Thread.currentThread().getId());
    Log.dumpClass(identity.internalName, classBytes, "before.");

    // A non-null reason leaves the class unmodified; checkDenyList has by then already recorded a
    // first-seen identity in seenClasses.
    String rejectionReason = checkDenyList(classBytes, identity);
    if (rejectionReason != null) {
      Log.trace("transformer: skipping class: %s", rejectionReason);
      return null;
    }

    byte[] result;

    // Work out accessibility of the class to determine rewritability
    Accessibility accessibility = shadowInfoFinder.classify(identity);

    // Work out what to do with the class
    ShadowKind shadowKind = getShadowKind(identity);
    // Excluded classes are unregistered from the runtime before the skip decision, including the
    // four named classes below that are still rewritten.
    if (shadowKind == ShadowKind.PRISTINE) {
      AgentRuntime.unregisterClass(identity);
    }

    // A reachable class whose kind is NONE, including when computeShadowKind caught an exception,
    // gets a custom accessibility with this description, and that is what the visitor receives.
    if (shadowKind == ShadowKind.NONE && accessibility.reachable) {
      accessibility = Accessibility.custom("unable to determine shadow kind");
    }

    Log.trace("transformer: shadow kind: %s", shadowKind);

    // Only logged; the class still continues to the kind checks and rewriting with this
    // accessibility.
    if (!accessibility.accessible || !accessibility.localOrPrivate) {
      Log.trace("transformer: no i/r instrumentation: %s", accessibility.description);
    }

    if (shadowKind == ShadowKind.PRISTINE) {
      // PRISTINE classes normally stop here with null, but these four named classes still go
      // through ShadowClassVisitor with the PRISTINE kind.
      if (!(identity.internalName.equals("java/lang/invoke/InnerClassLambdaMetafactory")
      || identity.internalName.equals("java/lang/reflect/Field")
      || identity.internalName.equals("java/lang/Class")
      || identity.internalName.equals("org/springframework/context/support/AbstractApplicationContext"))) {
        return null;
      }
    }

    final ClassReader reader = new ClassReader(classBytes);

    final int majorVersion = Names.majorVersion(reader);
    // From Java 6, major version 50, ASM recomputes stack map frames; older class files carry
    // none, so only max stack and locals are computed, e.g. major 49 gives COMPUTE_MAXS.
    final int flags = majorVersion >= Opcodes.V1_6 ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;
    final CommonSuperClassWriter writer =
                                    new CommonSuperClassWriter(identity.loader, classInfoReader, reader, flags);

    // Incoming frames are skipped on reading because the writer computes its own.
    reader.accept(new ShadowClassVisitor(this, writer, identity, accessibility, shadowKind), ClassReader.SKIP_FRAMES);

    result = ((ClassWriter)writer).toByteArray();

    // Dumped with the "after." prefix next to the earlier "before." dump for comparison.
    Log.dumpClass(identity.internalName, result, "after.");

    return result;
  }

  @Nullable
  private String checkDenyList(byte[] classBytes, ClassIdentity identity) {
    // Returns null to proceed or a reason to skip. Because && binds tighter than ||, the Metadata
    // test overrides both package prefixes, so Metadata goes through the normal checks while other
    // agent and shaded classes get "agent code".
    final String name = Names.toClassName(identity.internalName);
    // Never transform ourselves
    if (!name.startsWith("com.zalviren.cover.ris.")
        && !name.startsWith("com.zalviren.shaded.")
        || identity.internalName.equals("com/zalviren/cover/ris/runtime/Metadata")) {

      // Reflection accessor classes that the JDK generates under jdk/internal/reflect are skipped.
      if (identity.internalName.startsWith("jdk/internal/reflect/Generated")) {
        return "java 9 reflection generated";
      }

      // A repeat identity, e.g. on retransformation, is transformed again with a warning, except
      // lambda classes whose names contain "$$Lambda$", which are skipped the second time.
      if (seenClasses.contains(identity)) {
        if (identity.internalName.contains("$$Lambda$"))
        {
          return "already seen lambda class";
        }
        Log.warn("transformer: transforming already seen class: '%s'", identity.internalName);
      } else {
        seenClasses.add(identity);
      }
    } else {
      return "agent code";
    }
    return null;
  }

  public final ShadowKind getShadowKind(ClassIdentity identity) {
    // Memoized per identity, so a NONE produced by the catch below is cached too and never
    // recomputed.
    return shadowKindCache.computeIfAbsent(identity, this::computeShadowKind);
  }

  private ShadowKind computeShadowKind(ClassIdentity identity) {
    try {
      // An exception from these lookups falls to the catch and yields NONE.
      final ClassInfo info = classInfoReader.infoOf(identity);
      final Accessibility accessibility =
          shadowInfoFinder.classify(identity);

      // Never shadow excluded classes.
      if (shadowInfoFinder.getExclusionReason(identity) != null) {
        return ShadowKind.PRISTINE;
      }
      // Explicitly shadowed types are retransformed only if reachable and not in boxedTypeNames;
      // otherwise they stay PRISTINE.
      if (shadowClasses.contains(identity)) {
        if (accessibility.reachable
            && !boxedTypeNames.contains(Names.toClassName(identity.internalName))) {
          if (info.isInterface()) {
            return ShadowKind.RETRANSFORMED_INTERFACE;
          } 
            return ShadowKind.RETRANSFORMED_CLASS;
        }
        return ShadowKind.PRISTINE;
      }
      // Interfaces outside shadowClasses are INTERFACE whatever their accessibility.
      if (info.isInterface()) {
        return ShadowKind.INTERFACE;
      }
      if (accessibility.reachable
          && !boxedTypeNames.contains(Names.toClassName(identity.internalName))) {

        // A class with no superclass counts as having no shadowed super; otherwise checkSuper
        // computes the superclass's kind first. Example: C extends B with B in shadowClasses makes
        // checkSuper false, so C goes on to return SUPER_RETRANSFORMED below.
        final boolean noSuperShadow = info.superName == null || checkSuper(identity, info);
        if (noSuperShadow) {
          if (hasShadowedInterface(identity)) {
            return ShadowKind.SUPER_NOSHADOW_IMPLEMENTS_RETRANSFORMED;
          }
          return ShadowKind.SUPER_NOSHADOW;
        }

        final ClassIdentity superIdentity = ClassIdentity.resolve(info.superName, identity.loader);

        if (shadowClasses.contains(superIdentity)) {
          return ShadowKind.SUPER_RETRANSFORMED;
        }
        // INHERITS INTERFACE
        boolean shadowedInterface = hasShadowedInterface(identity);
        if (shadowedInterface) {
          // INHERITS_IMPLEMENTS_RETRANSFORMED applies only if no class from superclasses(identity)
          // already reaches a shadowed supertype; otherwise the plain INHERITS below applies.
          boolean allSuperNoShadow = true;
          for (final ClassIdentity supertype : classInfoReader.superclasses(identity)) {
            if (hasShadowedInterface(supertype)) {
              allSuperNoShadow = false;
              break;
            }
          }
          if (allSuperNoShadow) {
            return ShadowKind.INHERITS_IMPLEMENTS_RETRANSFORMED;
          }
        }
        return ShadowKind.INHERITS;
      }
      // Unreachable classes and wrapper-type classes that are not interfaces end here.
      return ShadowKind.NONE;
    } catch (Exception e) {
      final ShadowKind result = ShadowKind.NONE;
      Log.warn("setting shadow kind '%s' for class '%s' because: %s",
          result, identity, e);
      return result;
    }
  }

  private boolean hasShadowedInterface(ClassIdentity identity) {
    // Any type from allSupertypes counts, not only interfaces; an empty result gives false.
    for (final ClassIdentity supertype : classInfoReader.allSupertypes(identity)) {
      if (shadowClasses.contains(supertype)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tests whether the super class of the given class neither is shadowed
   * nor defines or inherits a shadow field.
   */
  private boolean checkSuper(ClassIdentity identity, ClassInfo info) {
    final ClassIdentity superIdentity = ClassIdentity.resolve(info.superName, identity.loader);
    // This recursion walks up the superclass chain, caching each ancestor's kind before this
    // class's own kind is stored.
    final ShadowKind kind = getShadowKind(superIdentity);

    return !shadowClasses.contains(superIdentity)
        && !kind.definesShadowField
        && !kind.inheritsShadowField;
  }

  @Override
  public final void close() throws IOException {
    // Only the hierarchy reader is closed; its IOException propagates to the caller.
    classInfoReader.close();
  }
}
