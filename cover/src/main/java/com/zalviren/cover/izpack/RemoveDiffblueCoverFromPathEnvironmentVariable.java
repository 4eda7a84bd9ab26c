/*
 * On uninstall, collects the directories of the deleted files and removes every entry of the
 * HKEY_LOCAL_MACHINE Path value that equals one of those directories once quotes are removed. The
 * value is written back only if at least one entry was removed. Read and write failures both
 * propagate as WrappedNativeLibException. Unlike the installer side, no change broadcast is sent.
 */
package com.zalviren.cover.izpack;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.event.AbstractUninstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.exception.WrappedNativeLibException;
import com.izforge.izpack.api.resource.Messages;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Unsets <code>dcover</code> from being part of the <code>PATH</code> environment variable.
 */
public class RemoveDiffblueCoverFromPathEnvironmentVariable extends
    AbstractUninstallerListener {
  static final String ENVIRONMENT_REGISTRY_KEY =
      "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\";
  static final String PATH_REGISTRY_VALUE = "Path";

  private final RegistryDefaultHandler registryDefaultHandler;
  private final Messages messages;

  /**
   * Creates a new instance.
   *
   * @param registryDefaultHandler The registry default handler.
   * @param messages               Messages that should be used for error logging.
   */
  public RemoveDiffblueCoverFromPathEnvironmentVariable(
      RegistryDefaultHandler registryDefaultHandler, Messages messages) {
    this.registryDefaultHandler = registryDefaultHandler;
    this.messages = messages;
  }

  private WrappedNativeLibException wrap(NativeLibException e) {
    return new WrappedNativeLibException(e, messages);
  }

  @Override
  public void afterDelete(List<File> files, ProgressListener listener) {
    // The set removes duplicates, so many files in the same directory yield one directory, and it
    // keeps the order in which directories were first seen.
    Set<Path> directories = new LinkedHashSet<>();
    for (File file : files) {
      Path path = file.toPath();
      // Files.isDirectory is false for a path that no longer exists, so such a path contributes
      // its parent. For example, C:\Cover\cover-reports\bin\x.exe gives
      // C:\Cover\cover-reports\bin.
      Path directory = Files.isDirectory(path) ? path : path.getParent();
      directories.add(directory);
    }

    // With no files there is nothing to match, so the registry is not read at all.
    if (directories.isEmpty()) {
      return;
    }

    final RegistryHandler registry = registryDefaultHandler.getInstance();
    RegDataContainer pathRegistryEntry;
    try {
      registry.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
      pathRegistryEntry =
          registry.getValue(ENVIRONMENT_REGISTRY_KEY, PATH_REGISTRY_VALUE, null);
    } catch (NativeLibException e) {
      throw wrap(e);
    }
    // A missing Path value means there is nothing to remove.
    if (pathRegistryEntry == null) {
      return;
    }
    String previousPath = pathRegistryEntry.getStringData();
    String[] paths = previousPath.split(File.pathSeparator);
    List<String> filteredPaths = new ArrayList<>();
    for (String pathEntry : paths) {
      // Quotes are removed only for the comparison; kept entries are added back with their
      // original text.
      Path path = Paths.get(pathEntry.replace("\"", ""));
      boolean isDiffblueCoverDirectory = false;
      for (Path installDirectory : directories) {
        if (path.equals(installDirectory)) {
          isDiffblueCoverDirectory = true;
          break;
        }
      }
      if (!isDiffblueCoverDirectory) {
        filteredPaths.add(pathEntry);
      }
    }
    // If no entry matched, the registry is left untouched.
    if (filteredPaths.size() == paths.length) {
      return;
    }

    // split drops trailing empty entries, so a trailing separator disappears whenever something is
    // removed. For example, A;C:\Cover; with C:\Cover removed becomes A.
    String newPath = String.join(File.pathSeparator, filteredPaths);
    try {
      registry.setValue(ENVIRONMENT_REGISTRY_KEY, PATH_REGISTRY_VALUE, newPath);
    } catch (NativeLibException e) {
      throw wrap(e);
    }
  }
}
