package com.zalviren.cover.commons.graph;

import com.zalviren.cover.utils.Os;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DotUtils {

  /**
   * First of all, the {@code GRAPHVIZ_DOT} environment variable is checked, if it exists its
   * contents are considered the path to a complete executable name of Graphviz's dot executable.
   * If no {@code GRAPHVIZ_DOT} variable exists the {@code PATH} variable is searched for an
   * existing dot file next, failing that Empty is returned.
   *
   * @return the path to the dot executable, taken
   * - From the environment,
   * - From the command path,
   * - Empty
   */
  public static Optional<Path> findDotExecutable() {
    // First try the environment variable GRAPHVIZ_DOT
    Optional<String> environmentDotExe = Optional
        .ofNullable(System.getenv("GRAPHVIZ_DOT"));
    if (environmentDotExe.isPresent()) {
      return environmentDotExe.map(Paths::get);
    }
    // Next, determine operating system specific extensions
    List<String> extensions = Optional
        .ofNullable(System.getenv("PATHEXT"))
        .map(pathExt -> Stream.of(pathExt.split(File.pathSeparator)))
        .orElse(Stream.of("")) // Add an empty extension if nothing specified
        .collect(Collectors.toList());  // Only invoke once
    String basename = "dot";
    // Now find the first candidate file that exists
    return Optional.ofNullable(System.getenv("PATH"))
        .flatMap(path -> {
          return Stream.of(path.split(File.pathSeparator))
              .map(Paths::get)
              .flatMap(dir -> extensions.stream().map(ext -> dir.resolve(basename + ext)))
              .filter(candidate -> Files.exists(candidate))
              .findFirst();
        });
  }

  /**
   * Convert a graphviz input into output format using the Graphviz dot command, this
   * will fail if the command cannot be executed, or returns an error code when executed.
   *
   * @param dotExe the path to the executable of Graphviz's dot command.
   * @param dotFile the path to the input to convert
   * @param svgFile the required path to store the output of the conversion
   */
  public static void convertDotToSvg(Path dotExe, Path dotFile, Path svgFile) {
    String[] cmd = {
        dotExe.toString(),
        "-T", "svg",
        "-o", svgFile.toString(),
        dotFile.toString()
    };
    int exit;
    try {
      exit = Os.ofSystem()
          .rawProcessBuilder(cmd)
          .inheritIO()
          .start()
          .waitFor();
    }
    catch (InterruptedException | IOException e) {
      throw new RuntimeException("Dot command execution failed: " + String.join(" ", cmd), e);
    }
    if (exit != 0) {
      throw new RuntimeException("Dot command exited with " + exit + ": " + String.join(" ", cmd));
    }
  }
}
