/*
 * Replays stored TIR documents. replayAll reads paths from the configured TIR path, checks each
 * one, then loads and replays it on a worker thread. Each failure is sorted into a counter of
 * ReplayStatistics according to the exception caught. The method logs per-category counts and a
 * percentage summary, and it reports success only when every path replayed. The same statistics
 * object is also handed to TirRunner.replay for each file.
 */
package com.zalviren.fuzztest.generation;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandboxing.WorkerThread;
import com.zalviren.fuzztest.errors.ExecutionOptions;
import com.zalviren.fuzztest.options.ReplayOptions;
import com.zalviren.fuzztest.tir.TirRunner;
import com.zalviren.tir.TirException;
import com.zalviren.tir.TirLoader;
import com.zalviren.tir.TirSpec;
import com.zalviren.tir.types.loading.LoadContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;

/**
 * TirReplayer reads TIR documents from .json files on disk
 * and replays the method calls they describe.
 */
public class TirReplayer extends AbstractReplayer {
  /**
   * Kept for the whole run; replayAll reads its counters for the report.
   */
  private ReplayStatistics stats = new ReplayStatistics();
  private ReplayOptions config;
  private static final Logger LOG = LoggerFactory.getLogger(TirReplayer.class);

  public static final class ReplayException extends Exception {
    public ReplayException(String message) {
      super(message);
    }
  }

  public static final class ReplayStatistics {
    public int successfulReplays;
    public int invalidPaths;
    public int invalidJsonFiles;
    public int invalidTirFormat;
    public int classPathErrors;
    public int methodNotCalled;
    public int regenerationMismatches;
    public int otherErrors;

    /**
     * Adds the seven error counters and leaves out successfulReplays.
     */
    public final int countErrors() {
      return invalidPaths + invalidJsonFiles + invalidTirFormat +
          classPathErrors + methodNotCalled + regenerationMismatches + otherErrors;
    }
  }

  public TirReplayer(ReplayOptions config) {
    this.config = config;
  }

  @Override
  public final ExecutionOptions replayAll() {

    List<String> paths = readPaths();

    int idx = 0;
    for (String i : paths) {
      idx++;

      // Checked case-insensitively, so any entry in a .txt list that is not a .json path counts as
      // an invalid path.
      if (!i.toLowerCase().endsWith(".json")) {
        LOG.warn("Not a JSON file, skipping");
        stats.invalidPaths++;
        continue;
      }
      File file = new File(i);

      // A missing file or a directory also counts as an invalid path.
      if (!file.exists() || file.isDirectory()) {
        LOG.warn("Cannot access file, skipping");
        stats.invalidPaths++;
        continue;
      }
      try {
        // Every file is replayed with seed 0.
        replayFile(file, config.getLoadContext(), 0L);
        stats.successfulReplays++;
      } catch (ParseException ex) {
        LOG.error("FAILURE: Unable to parse the JSON file. Details: ", ex);
        stats.invalidJsonFiles++;
      } catch (TirException ex) {
        LOG.error("FAILURE: TIR document has invalid format. Details: ", ex);
        stats.invalidTirFormat++;
      } catch (NoClassDefFoundError ex) {
        LOG.error("FAILURE: You probably have an incorrect classpath. Details: ", ex);
        stats.classPathErrors++;
      } catch (ReplayException ex) {
        LOG.error("FAILURE: {}", ex.getMessage());
      } catch (Throwable t) {
        LOG.error("FAILURE: unable to replay: ", t);
        stats.otherErrors++;
      }
    }

    // Runs only when the JVM has assertions enabled.
    assert paths.size() == stats.successfulReplays + stats.countErrors(); // check everything is on the record!

    LOG.info(String.format(" %-6d TIRs replayed", paths.size()));
    LOG.info(String.format(" %-6d successful replays", stats.successfulReplays));
    LOG.info(String.format(" %-6d invalid paths", stats.invalidPaths));
    LOG.info(String.format(" %-6d invalid JSON files", stats.invalidJsonFiles));
    LOG.info(String.format(" %-6d invalid TIR format (schema)", stats.invalidTirFormat));
    LOG.info(String.format(" %-6d invalid TIR replay: NoClassDefFound", stats.classPathErrors));
    LOG.info(String.format(" %-6d invalid TIR document: method under test not called", stats.methodNotCalled));
    LOG.info(String.format(" %-6d invalid TIR document: different regenerated TIR", stats.regenerationMismatches));
    LOG.info(String.format(" %-6d any other error", stats.otherErrors));

    // Percentages are relative to all paths, for example 8 successes out of 10 paths give 80.00%.
    LOG.info(String.format(
            "Summary: %d replays, %d success (%.2f%%), %d errors (%.2f%%)",
            paths.size(),
            stats.successfulReplays, stats.successfulReplays * 100.0 / paths.size(),
            stats.countErrors(), stats.countErrors() * 100.0 / paths.size()));

    // a single failed replay marks the whole run as failed
    boolean success = paths.size() == stats.successfulReplays;
    // An empty path list yields success, since zero paths equals zero successes.
    return new ExecutionOptions(success);
  }

  @SneakyThrows
  private List<String> readPaths() {
    List<String> paths = new ArrayList<>();

    String targetPath = config.getTirPath();
    // A .json target is the only path, a .txt target lists one path per line, and any other
    // extension is rejected; all checks ignore case.
    if (targetPath.toLowerCase().endsWith(".json")) {
      paths.add(targetPath);
    } else if (targetPath.toLowerCase().endsWith(".txt")) {
      try (BufferedReader br = new BufferedReader(new FileReader(targetPath))) {
        String line;
        while ((line = br.readLine()) != null) {
          // Trimmed before the checks, so whitespace-only lines and indented '#' lines are skipped
          // too.
          line = line.trim();
          if (line.isEmpty() || line.charAt(0) == '#') continue; // skip blank and comment lines
          paths.add(line);
        }
      }
    } else {
      String message = String.format("%s: unsupported extension. Please pass a .json or .txt file. Check the help of this command", targetPath);
      throw new IllegalArgumentException(message);
    }

    return paths;
  }

  /**
   * Loads the TIR from the .json file on disk and replays it on a worker thread.
   */
  private void replayFile(File file, LoadContext loadContext, long seed)
      throws ParseException, TirException, IOException, ReplayException {
    try {
      // Loading and replay both run inside the worker call; the callable returns null because only
      // its side effects and exceptions matter.
      WorkerThread.callWorkerThread(
          () -> {
            TirSpec tir = TirLoader.load(file.getPath(), loadContext);
            TirRunner.replay(tir, stats, config.getEnvironment(), seed);
            return null;
          });
    } catch (ParseException | TirException | IOException | ReplayException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Unexpected exception", e);
    }
  }
}
