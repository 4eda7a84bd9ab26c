/*
 * Java agent entry point: premain stores the Instrumentation handle, appends the agent's own jar
 * and an extracted defender runtime jar to the bootstrap class loader search path, then parses
 * comma-separated options into AgentLogging settings and starts logging. The agent jar is found
 * from the code source of this class, or from agent.properties in the parent directory when the
 * class is not in a jar. The static instrumentation field is shared state, and most accessors
 * treat null as "no agent loaded" and do nothing. Any failure to find or add a jar, or any bad
 * option, ends the JVM with exit code 1.
 */
package com.zalviren.cover.agent;

import com.zalviren.cover.agent.common.AgentLogLevel;
import com.zalviren.cover.agent.common.AgentLogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.jar.JarFile;

public class Agent {

  /**
   * Key read from agent.properties naming the agent jar, used only when this class is not loaded
   * from a jar.
   */
  private static final String AGENT_JAR_PROPERTY = "cover.launcher.jar.path";
  /**
   * Assigned only in premain; null means the program runs without this agent.
   */
  private static Instrumentation instrumentation;

  public static void premain(String commandline, Instrumentation instrumentation) {
    // Must be assigned before the two install calls, which append jars through this field.
    Agent.instrumentation = instrumentation;
    installAgentJarInBootClasspath();
    installDefenderRuntimeJarInBootClasspath();
    // For the option string "debug,debug-output-dir=out" this gives two options; with no options
    // commandline is null, and the empty array still reaches parseAgentOptions so logging starts.
    String[] arguments = commandline == null ? new String[0] : commandline.split(",");
    Agent.parseAgentOptions(arguments);
  }

  public static boolean isPresent() {
    return (instrumentation != null);
  }

  private static void installAgentJarInBootClasspath() {
    try {
      File agentJarPath = findAgentJar();
      JarFile agentJar = new JarFile(agentJarPath);
      // Makes the jar's classes resolvable by the bootstrap loader, so classes loaded there can
      // reach agent classes.
      instrumentation.appendToBootstrapClassLoaderSearch(agentJar);
    } catch (FileNotFoundException e) {
      // FileNotFoundException is an IOException, so this catch must precede the multi-catch below
      // to be reachable.
      System.err.printf("Could not find agent jar: %s\n", e.getMessage());
      System.exit(1);
    } catch (URISyntaxException | IOException e) {
      System.err.println("Could not add agent jar to the boot classpath.");
      System.err.printf("Exception was %s (%s)\n", e.getClass().getSimpleName(), e.getMessage());
      e.printStackTrace(System.err);
      System.exit(1);
    }
  }

  private static void installDefenderRuntimeJarInBootClasspath() {
    try {
      File defenderJarPath = findDefenderJar();
      // A resource with no bytes yields a zero-length temp file, which is skipped rather than
      // opened as a jar.
      if (defenderJarPath.length() == 0) {
        // An empty jar has nothing to add to the boot classpath.
        return;
      }
      JarFile defenderJar = new JarFile(defenderJarPath);
      instrumentation.appendToBootstrapClassLoaderSearch(defenderJar);
    } catch (FileNotFoundException e) {
      System.err.printf("Could not find cover-defender jar: %s\n", e.getMessage());
      System.exit(1);
    } catch (IOException e) {
      System.err.println("Could not add cover-defender jar to the boot classpath.");
      System.err.printf("Exception was %s (%s)\n", e.getClass().getSimpleName(), e.getMessage());
      e.printStackTrace(System.err);
      System.exit(1);
    }
  }


  private static File findAgentJar() throws URISyntaxException, IOException {
    // The location is either the jar file or the root directory of loose class files.
    URI agentClassUri = Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI();
    Path agentClassPath = Paths.get(agentClassUri);
    if (Files.isRegularFile(agentClassPath)) {
      // if the agent class itself is packaged in a jar, the answer is simple.
      return agentClassPath.toFile();
    }
    // The class is deployed freestanding:
    // find the agent properties file: $AGENT_CLASS_PATH/../agent.properties
    Path agentDirectory = agentClassPath.getParent();
    if (agentDirectory == null) {
      throw new FileNotFoundException(
          String.format("Agent jar path %s cannot be the root directory", agentClassPath));
    }
    // For classes under build/classes this resolves to build/agent.properties.
    Path agentPathPropertyFile = agentDirectory.resolve("agent.properties");
    if (!Files.isRegularFile(agentPathPropertyFile)) {
      throw new FileNotFoundException(String.format("Couldn't find agent jar in %s", agentClassPath));
    }
    Properties props = new Properties();
    try (InputStream agentProperties = new FileInputStream(agentPathPropertyFile.toFile())) {
      props.load(agentProperties);
    }
    // A properties file without this key ends in FileNotFoundException below.
    String namedAgentJar = props.getProperty(AGENT_JAR_PROPERTY);
    if (namedAgentJar != null) {
      return new File(namedAgentJar);
    }
    throw new FileNotFoundException(
        String.format("Couldn't find agent jar specification in %s", agentPathPropertyFile));
  }

  private static File findDefenderJar() throws IOException {
    // Unique new file in the temp directory, so each run extracts its own copy.
    File file = Files.createTempFile("defender-runtime", ".jar").toFile();
    // The copy stays on disk while the JVM runs, which the bootstrap path needs, and is removed at
    // normal exit.
    file.deleteOnExit();
    try (InputStream input = Agent.class.getResourceAsStream("/defender-runtime.jar");
        OutputStream output = Files.newOutputStream(file.toPath())) {
      // Checked inside the try so the output stream is still closed; the empty temp file remains
      // until exit.
      if (input == null) {
        throw new FileNotFoundException("Couldn't find defender-runtime.jar");
      }
      byte[] buffer = new byte[4096];
      int n;
      // read returns -1 at end of stream; only the n bytes actually read are written.
      while (-1 != (n = input.read(buffer))) {
        output.write(buffer, 0, n);
      }
    }
    return file;
  }

  public static void registerAgent(
          ClassFileTransformer classFileTransformer,
          boolean supportsReTransformation) {
    // Without an agent the transformer is silently dropped.
    if (instrumentation == null) {
      return;
    }
    instrumentation.addTransformer(classFileTransformer, supportsReTransformation);
  }

  public static void parseAgentOptions(String[] arguments) {
    for (String rawArgument : arguments) {
      // Limit 2 keeps later '=' in the value: "debug-output-dir=a=b" gives parameter "a=b", and
      // "debug" gives null.
      String[] argumentAndParameter = rawArgument.split("=", 2);
      String argument = argumentAndParameter[0];
      String parameter = argumentAndParameter.length > 1 ? argumentAndParameter[1] : null;
      // A flag given a value, such as "debug=1", still matches its case and the value is ignored.
      switch (argument) {
        case "debug":
          AgentLogging.agentLogLevel = AgentLogging.agentLogLevel
                  .maybeRaiseTo(AgentLogLevel.DEBUG);
          break;
        case "trace":
          AgentLogging.agentLogLevel = AgentLogging.agentLogLevel
                  .maybeRaiseTo(AgentLogLevel.TRACE);
          break;
        case "validate":
          AgentLogging.validateInstrumentedClassFile = true;
          break;
        case "debug-output-dir":
          if (parameter == null) {
            System.err.println("The debug-output-dir option requires an argument!");
            System.exit(1);
          }
          AgentLogging.debugInformationDirectory = Paths.get(parameter);
          break;
        case "save-instrumented":
          AgentLogging.shouldSaveInstrumentedClasses = true;
          break;
        case "save-coverage-logs":
          AgentLogging.shouldSaveCoverageDebugLogs = true;
          break;
        default:
          System.err.printf("Could not parse parameter %s\n", rawArgument);
          System.exit(1);
      }
    }

    // Checked after the loop so save options may come before debug-output-dir.
    if ((AgentLogging.shouldSaveCoverageDebugLogs || AgentLogging.shouldSaveInstrumentedClasses)
            && AgentLogging.debugInformationDirectory == null) {
      System.err
              .println("When using save-instrumented or save-coverage-logs, a debug-output-dir must be set!");
      System.exit(1);
    }
    // Started only once every option has been applied.
    AgentLogging.start();
  }

  public static boolean isReTransformationClassesSupported() {
    return instrumentation != null && instrumentation.isRetransformClassesSupported();
  }

  public static void retransformClasses(Class<?>... classes)
          throws UnmodifiableClassException {
    // Has no null guard, so callers must confirm the agent is present first.
    instrumentation.retransformClasses(classes);
  }

  /**
   * The consumer is not called at all when no agent is loaded.
   */
  public static void injectInstrumentation(Consumer<Instrumentation> instrumentationConsumer) {
    if (instrumentation != null) {
      instrumentationConsumer.accept(instrumentation);
    }
  }
}
