package com.zalviren.shaded.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.shaded.cover.ris.runtime.classmodel.ClassKey;
import com.zalviren.shaded.cover.ris.runtime.modules.BootModules;
import com.zalviren.shaded.cover.ris.runtime.modules.ModuleExporter;
import com.zalviren.shaded.cover.ris.runtime.util.Log;
import com.zalviren.shaded.cover.ris.transform.ShadowTransformer;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.PushbackInputStream;
import java.lang.instrument.Instrumentation;
import java.net.HttpURLConnection;
import java.net.JarURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.security.Security;
import java.text.Normalizer;
import java.util.Base64;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.zip.ZipInputStream;

/**
 * The java agent for the Cover Replay agent.
 */
public final class Agent {

  /**
   * The main method for the agent. This hooks the agent into the JVM in the
   * required way.
   */
  public static void premain(String agentArgs,
      Instrumentation instrumentation) {
    final long start = System.currentTimeMillis();
    /*
     * Work out the JAR file that this method is being loaded from. There's a twist: We need to tell the
     * bootstrap classloader where to find any classes it needs for Cover Replay's runtime. To find the JAR, we look for
     * a resource that definitely exists in our JAR. This resource's URL will tell us the location of the JAR.
     */
    final String bootstrapClassloaderMarker
        = "META-INF/agent-shaded-marker.txt";
    // The marker is looked up through the system class loader, where the agent JAR is visible at
    // startup. A null result means the JAR lacks the marker, and premain then aborts with
    // IllegalStateException.
    URL url;
    if ((url =
         ClassLoader.getSystemResource(bootstrapClassloaderMarker)) == null) {
      throw new IllegalStateException(
          "Cover test recording agent wrongly packaged");
    }
    // We only know how to deal with jar-URLs
    assert "jar".equals(url.getProtocol()) : "Expected jar protocol";
    // For example, the path "file:/a/agent.jar!/META-INF/agent-shaded-marker.txt" (51 chars) gives
    // substring(5, 51 - 32 - 2 = 17), which is "/a/agent.jar".
    String jarUrlPath = url.getPath();
    assert jarUrlPath.endsWith("!/" + bootstrapClassloaderMarker) :
            String.format("Expected path to end with !/%s but was %s",
            bootstrapClassloaderMarker, jarUrlPath);

    // The JAR is the jar-URL's path minus the 'file:' prefix (5 chars) and
    // the "!/$BOOTSTRAP_CLASSLOADER_MARKER" suffix
    String jarFilePath =
        jarUrlPath.substring(5,
        jarUrlPath.length() - bootstrapClassloaderMarker.length() - 2);
    // This must run before the first reference to any class meant for the boot loader. Agent's
    // loader delegates to its parent first, so each such class then comes from the bootstrap path.
    // An exception thrown from premain stops the JVM before the application starts.
    try {
      // Tell the bootstrap classloader where to find the agent
      instrumentation.appendToBootstrapClassLoaderSearch(
          new JarFile(URLDecoder.decode(jarFilePath.replace("+", "%2B"), "UTF-8")));
    } catch (IOException e) {
      throw new IllegalStateException(
          String.format("'%s': unable to open", jarFilePath),
          e);
    }
    // The agent's classes should now be loaded by the boot classloader
    String message =
        "The boot classloader is unable find the agent";
    // Runtime here is this package's class, not java.lang.Runtime, which has no static
    // ensureLoaded(). A null loader means it was defined by the bootstrap loader.
    assert Runtime.class.getClassLoader() == null : message;
    assert MethodVisitor.class.getClassLoader() == null : message;

    // Process agent args, separated by commas
    final String[] agentArgsList = agentArgs == null
        ? new String[0]
        : agentArgs.split(",");

    System.setProperty("com.zalviren.cover.runtime-enabled", "true");
    assert AgentConfig.runtimeEnabled : "Expected runtimeEnabled to be true";
    Log.log(
        "Diffblue Cover Replay agent loaded and running");

    // handle any other self-checking here
    try {
      assert false : "";
      final Object[] noArgs = new Object[0];
    } catch (AssertionError ignored) {
    }
    // An empty target ends the JVM with status 1 before the application's main runs and before any
    // transformer exists.
    if (AgentConfig.target.isEmpty()) {
      System.out.println("You are using the Cover Replay agent but the "
          + "COVER_TARGET setting is unset or empty. Aborting.");
      System.out.println(
          "Check the online Cover Replay documentation to provide a valid "
              + "value.");
      System.exit(1);
    }

    Runtime.ensureLoaded();
    Runtime.currentState().suspend();

    // Classes loaded before the transformer is created
    final Object[] preloadClasses = new Object[] {
        StandardCharsets.class,
        ClassKey.class,
        "java.awt.EventDispatchThread$HierarchyEventFilter",
        ByteArrayOutputStream.class,
        FileOutputStream.class,
        "java.io.FileOutputStream$1",
        FilePermission.class,
        IOException.class,
        ObjectStreamException.class,
        ClassCircularityError.class,
        "java.lang.PublicMethods",
        HttpURLConnection.class,
        JarURLConnection.class,
        URLConnection.class,
        URLDecoder.class,
        URLEncoder.class,
        "java.net.URLClassLoader$2",
        "java.security.PermissionsEnumerator",
        Security.class,
        BitSet.class,
        ConcurrentLinkedQueue.class,
        SynchronousQueue.class,
        "java.util.IdentityHashMap$IdentityHashMapIterator",
        "java.util.IdentityHashMap$KeyIterator",
        LinkedHashMap.class,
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

    // preload the specified classes
    preload(ClassLoader.getSystemClassLoader(), preloadClasses);

    ModuleExporter.exportInternalPackages(instrumentation);
    BootModules.readAgentModule();

    // create the transformer
    ShadowTransformer transformer = new ShadowTransformer(
        instrumentation,
        Runtime.lock);

    // Classes loaded after the transformer is created
    final Object[] postloadClasses = new Object[] {
        Metadata.class,
        PushbackInputStream.class,
        "java.math.MutableBigInteger",
        Proxy.class,
        FileTime.class,
        Normalizer.class,
        Normalizer.Form.class,
        "java.util.ArrayDeque$DeqIterator",
        "java.util.ArrayList$SubList",
        Base64.class,
        "java.util.Base64$Decoder",
        "java.util.Base64$Encoder",
        "java.util.Collections$SynchronizedMap",
        LockSupport.class,
        "java.util.concurrent.ConcurrentHashMap$TreeNode",
        "java.util.concurrent.ConcurrentHashMap$TreeBin",
        TimeUnit.class,
        JarFile.class,
        "java.util.logging.LoggingProxyImpl",
        NavigableMap.class,
        Matcher.class,
        "java.util.regex.Pattern$BnM",
        "java.util.regex.Pattern$Single",
        "java.util.regex.Pattern$SliceI",
        ZipInputStream.class,
        SortedMap.class,
        StringJoiner.class,
        TreeMap.class,
        "java.util.TreeMap$Entry",
        "java.util.WeakHashMap$EntryIterator",
        "java.util.WeakHashMap$EntrySet",
        "java.util.WeakHashMap$HashIterator",
    };
    // preload the specified classes
    preload(ClassLoader.getSystemClassLoader(), postloadClasses);

    // switch on recording and install instrumentation
    Runtime.currentState().restore(true);
    assert Runtime.currentState().isRecording() : "Expected recording to be enabled";
    // By this point both preload lists have finished and recording is already on.
    transformer.retransformLoadedClasses();
    transformer.recordStaticFields();

    final long end = System.currentTimeMillis();
    // Example: 1234 ms between start and end is logged as "agent initialized, 1.234s". The span
    // covers the boot-path setup, both preload passes and transformer installation.
    Log.log("agent initialized, %.3fs",
        (end - start) / 1000f);

    // collect summary metrics for runner
    Runtime.stats.setBeginTime(start);
    Runtime.stats.setPremainEndTime(end);
  }

  /**
   * Pre-load the specified set of classes without initializing them,
   * ignoring missing classes.
   *
   * @param clazzes
   *          String/Class
   */
  private static void preload(final ClassLoader classLoader, final Object... clazzes) {
    for (Object clazz : clazzes) {
      if (clazz instanceof Class) {
        // A class literal in the array was loaded when the array was built, so nothing more is
        // needed here.
        final Class<?> realClazz = (Class<?>) clazz;
        // referencing the class literal has already loaded it
        realClazz.getName();
      } else {
        // Elements are either Class or String. Anything else reaches the String cast below.
        assert clazz instanceof String : String
            .format("Expected clazz to be String but is %s", clazz.toString());

        try {
          // initialize=false loads the class without running its static initializers.
          Class.forName((String) clazz, false, classLoader);
        } catch (ClassNotFoundException e) {
          // Names that the running JDK lacks are logged and skipped, so the lists may name classes
          // that exist only in some JDK releases.
          Log.warn(
              "not pre/post-loading missing class: '%s'", clazz);
        }
      }
    }
  }
}
