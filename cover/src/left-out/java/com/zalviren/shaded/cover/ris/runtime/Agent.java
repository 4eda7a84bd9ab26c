/*
 * Runs as a Java agent's premain: it finds its own jar through a marker resource, puts that jar on
 * the bootstrap class loader search path, and then starts the recording runtime. Each step depends
 * on the one before it. Classes are loaded in two batches: one before the instrumentation hooks
 * are installed, and one after the transformer is built but before the runtime is enabled.
 * Already-loaded classes are then retransformed and static fields recorded. The runtime is marked
 * ready last, after the start-up timings are stored.
 */
package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.shaded.cover.ris.runtime.util.DiagnosticLog;
import com.zalviren.shaded.cover.ris.transform.InstrumentingTransformer;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.JarFile;

public final class Agent {

  /**
   * Resource packaged inside the agent jar; its URL is used only to work out where that jar sits
   * on disk.
   */
  private static final String MARKER_ENTRY = "META-INF/agent-shaded-marker.txt";

  public static void premain(final String args, final Instrumentation inst) {
    final long diagStartTime = System.currentTimeMillis();
    // Returns null when the marker is not on the system class path, so a jar packaged without it
    // fails here at once.
    final URL agentJarUrl = ClassLoader.getSystemResource(MARKER_ENTRY);
    if (agentJarUrl == null) {
      throw new IllegalStateException("Cover test recording agent wrongly packaged");
    }
    assert "jar".equals(agentJarUrl.getProtocol());
    final String agentJarUrlStr = agentJarUrl.getPath();
    assert agentJarUrlStr.endsWith("!/" + MARKER_ENTRY);
    // Example: a path of "file:/opt/a.jar!/META-INF/agent-shaded-marker.txt" loses its "file:"
    // prefix and its "!/" plus marker suffix, which leaves "/opt/a.jar".
    final String agentJarPathStr = agentJarUrlStr.substring("file:".length(), agentJarUrlStr.length() - MARKER_ENTRY.length() - "!/".length());
    try {
      // URLDecoder turns "+" into a space, so literal plus signs are escaped to %2B first and
      // survive decoding, while escapes such as %20 become real characters.
      inst.appendToBootstrapClassLoaderSearch(
          new JarFile(URLDecoder.decode(agentJarPathStr.replace("+", "%2B"), "UTF-8")));
    } catch (final IOException e) {
      throw new IllegalStateException(String.format("'%s': unable to open", agentJarPathStr), e);
    }
    // When assertions are on, this checks that both the runtime and the bundled ASM classes were
    // defined by the boot loader, whose class loader reads as null.
    assert Runtime.class.getClassLoader() == null : "The boot classloader is unable find the agent";
    assert MethodVisitor.class.getClassLoader() == null : "The boot classloader is unable find the agent";
    final String[] args0Array;
    if (args == null) {
      args0Array = new String[] {};
    } else {
      args0Array = args.split(",");
    }
    // The assertion that follows expects AgentSettings.RUNTIME_ENABLED to be true once this
    // property is set.
    System.setProperty("com.zalviren.cover.runtime-enabled", "true");
    assert AgentSettings.RUNTIME_ENABLED;
    DiagnosticLog.info("Diffblue Cover Replay agent loaded and running");
    try {
      // Throws only when assertions are enabled; the error is swallowed
      assert false;
    } catch (final AssertionError e) {
    }
    // init must come before instance(), and the runtime starts before any preloading or
    // instrumentation.
    Runtime.init();
    Runtime.instance().start();
    // Class literals are already loaded by being referenced here. Strings name non-public or
    // JDK-internal classes that cannot be written in source, and any that the running JDK lacks
    // are skipped.
    final Object[] toForcePreload = new Object[] {
        java.nio.charset.StandardCharsets.class,
        com.zalviren.shaded.cover.ris.runtime.hierarchy.ClassIdentity.class,
        "java.awt.EventDispatchThread$HierarchyEventFilter",
        java.io.ByteArrayOutputStream.class,
        java.io.FileOutputStream.class,
        java.io.FilePermission.class,
        java.io.IOException.class,
        java.io.ObjectStreamException.class,
        java.lang.ClassCircularityError.class,
        "java.lang.PublicMethods",
        java.net.JarURLConnection.class,
        java.net.URLConnection.class,
        java.security.Security.class,
        java.util.BitSet.class,
        java.util.concurrent.ConcurrentLinkedQueue.class,
        java.util.concurrent.SynchronousQueue.class,
        "java.util.IdentityHashMap$IdentityHashMapIterator",
        "java.util.IdentityHashMap$KeyIterator",
        java.util.LinkedHashMap.class,
        "java.util.LinkedHashMap$LinkedKeyIterator",
        "java.util.LinkedHashMap$LinkedValueIterator",
        "java.util.LinkedHashMap$LinkedValues",
        "java.util.zip.ZipFile$CleanableResource$FinalizableResource",
        "sun.net.www.MessageHeader",
        "sun.net.www.protocol.file.FileURLConnection",
        "sun.net.www.protocol.jar.JarFileFactory",
        "sun.net.www.protocol.jar.JarURLConnection",
        "sun.net.www.protocol.jar.JarURLConnection$JarURLInputStream",
        "sun.net.www.protocol.jar.URLJarFile",
        "sun.net.www.protocol.jar.URLJarFile$URLJarFileCloseController",
        "sun.net.www.protocol.jar.URLJarFile$URLJarFileEntry",
        "sun.net.www.protocol.jrt.JavaRuntimeURLConnection",
        "sun.net.www.URLConnection",
        "sun.nio.cs.UTF_16",
        "sun.nio.cs.UTF_16BE",
        "sun.nio.cs.UTF_16LE",
    };
    preloadClasses(ClassLoader.getSystemClassLoader(), toForcePreload);
    // Both hooks receive the Instrumentation only after the first batch has been loaded.
    com.zalviren.shaded.cover.ris.runtime.setup.InstrumentationSetup.install(inst);
    com.zalviren.shaded.cover.ris.runtime.setup.InstrumentationRegistry.register(inst);

    final InstrumentingTransformer transformer = new InstrumentingTransformer(inst, Runtime.settings);
    final Object[] toTestPreload = new Object[] {
        Metadata.class,
        "java.math.MutableBigInteger",
        java.net.Proxy.class,
        java.nio.file.attribute.FileTime.class,
        java.text.Normalizer.class,
        java.text.Normalizer.Form.class,
        "java.util.ArrayDeque$DeqIterator",
        "java.util.ArrayList$SubList",
        java.util.Base64.class,
        "java.util.Base64$Decoder",
        "java.util.Base64$Encoder",
        "java.util.Collections$SynchronizedMap",
        java.util.concurrent.locks.LockSupport.class,
        java.util.concurrent.TimeUnit.class,
        java.util.jar.JarFile.class,
        "java.util.logging.LoggingProxyImpl",
        java.util.NavigableMap.class,
        java.util.regex.Matcher.class,
        "java.util.regex.Pattern$BnM",
        "java.util.regex.Pattern$Single",
        "java.util.regex.Pattern$SliceI",
        java.util.SortedMap.class,
        java.util.StringJoiner.class,
        java.util.TreeMap.class,
        "java.util.TreeMap$Entry",
        "java.util.WeakHashMap$EntryIterator",
        "java.util.WeakHashMap$EntrySet",
        "java.util.WeakHashMap$HashIterator",
    };
    preloadClasses(ClassLoader.getSystemClassLoader(), toTestPreload);
    // Enabled only after both batches are loaded; retransforming loaded classes and then recording
    // static fields follow in that order.
    Runtime.instance().setEnabled(true);
    transformer.retransformLoaded();
    transformer.recordStaticFields();
    final long diagEndTime = System.currentTimeMillis();
    // Elapsed milliseconds divided by 1000 gives seconds, so 1234 ms is logged as "agent
    // initialized, 1.234s".
    DiagnosticLog.info("agent initialized, %.3fs", (diagEndTime - diagStartTime) / 1000.0f);
    Runtime.agentTimings.setAgentTimeStart(diagStartTime);
    Runtime.agentTimings.setAgentTimeEnd(diagEndTime);
    // Called last, after the timings above are stored.
    Runtime.agentReady();
  }

  // Class objects are already loaded; names are looked up without initializing them
  private static void preloadClasses(final ClassLoader cl, final Object... classes) {
    for (final Object clazz : classes) {
      if (clazz instanceof Class) {
        ((Class<?>) clazz).getName();
      } else {
        // With assertions on, an entry that is neither a Class nor a String fails here; with them
        // off, the cast below throws ClassCastException instead.
        assert clazz instanceof String;
        try {
          // Passing false loads the class without running its static initializer. A missing class
          // is only logged at debug level, so a name that this JDK lacks does not stop start-up.
          Class.forName((String) clazz, false, cl);
        } catch (final ClassNotFoundException e) {
          DiagnosticLog.debug("not pre/post-loading missing class: '%s'", clazz);
        }
      }
    }
  }

}
