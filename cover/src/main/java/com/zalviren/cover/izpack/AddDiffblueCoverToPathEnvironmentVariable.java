/*
 * Runs after all packs are installed. It reads the machine-wide Path value under the
 * HKEY_LOCAL_MACHINE environment key, compares each entry with the install directory and its
 * cover-reports/bin subdirectory, and appends whichever of the two is missing. Entries are
 * compared as Path objects after double quotes are removed, so a quoted entry still counts as
 * present. A failed registry read aborts with WrappedNativeLibException, while a failed write only
 * logs a warning, and the change broadcast still follows it.
 */
package com.zalviren.cover.izpack;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.event.AbstractInstallerListener;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.exception.WrappedNativeLibException;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the install directory and the reports binary directory to the system <code>PATH</code>
 * environment variable.
 */
public class AddDiffblueCoverToPathEnvironmentVariable extends AbstractInstallerListener {
  /**
   * Supplied through the package-private constructor; the public constructor uses the logger named
   * after this class.
   */
  private final Logger logger;

  static final String ENVIRONMENT_REGISTRY_KEY =
      "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\\";
  static final String PATH_REGISTRY_VALUE = "Path";
  static final String ERROR = "Unable to register `dcover` in `PATH` environment variable.";

  private final InstallData installData;
  private final RegistryDefaultHandler registryDefaultHandler;
  /**
   * Appended to the install path as plain text, so the entry written to the registry keeps the
   * forward slashes, e.g. C:\Cover/cover-reports/bin.
   */
  private final String COVER_REPORTS_PATH = "/cover-reports/bin";

  public AddDiffblueCoverToPathEnvironmentVariable(
      InstallData installData, RegistryDefaultHandler registryDefaultHandler) {
    this(
        installData,
        registryDefaultHandler,
        Logger.getLogger(AddDiffblueCoverToPathEnvironmentVariable.class.getName()));
  }

  AddDiffblueCoverToPathEnvironmentVariable(
      InstallData installData,
      RegistryDefaultHandler registryDefaultHandler,
      Logger logger) {
    this.installData = installData;
    this.registryDefaultHandler = registryDefaultHandler;
    this.logger = logger;
  }

  @Override
  public void afterPacks(List<Pack> packs, ProgressListener listener) {
    String coverInstallDirectory = installData.getInstallPath();
    String reportsInstallDirectory = coverInstallDirectory + COVER_REPORTS_PATH;
    RegistryHandler registry = registryDefaultHandler.getInstance();
    RegDataContainer existingValue;
    try {
      registry.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
      // The null default means a missing Path value comes back as null, which the next step treats
      // as an empty path.
      existingValue = registry.getValue(ENVIRONMENT_REGISTRY_KEY, PATH_REGISTRY_VALUE, null);
    } catch (NativeLibException e) {
      throw new WrappedNativeLibException(e, installData.getMessages());
    }
    String existingPath = existingValue == null ? "" : existingValue.getStringData();
    boolean coverExistsOnPath = false;
    boolean reportsExistsOnPath = false;
    // An empty value splits into a single empty entry, which matches neither directory, so both
    // directories get added.
    for (String entry : existingPath.split(File.pathSeparator)) {
      // Removing the quotes lets an entry written as "C:\Cover" match the plain install path
      // C:\Cover.
      Path entryPath = Paths.get(entry.replace("\"", ""));
      if (entryPath.equals(Paths.get(coverInstallDirectory))) {
        coverExistsOnPath = true;
      }
      if (entryPath.equals(Paths.get(reportsInstallDirectory))) {
        reportsExistsOnPath = true;
      }
    }
    // When both directories are already present, the registry is not written and no broadcast is
    // sent.
    if (coverExistsOnPath && reportsExistsOnPath) {
      return;
    }
    // The install directory is appended before the reports directory, e.g. C:\Windows becomes
    // C:\Windows;C:\Cover;C:\Cover/cover-reports/bin.
    String newValue = existingPath;
    if (!coverExistsOnPath) {
      newValue = addDirectoryToPath(existingPath, coverInstallDirectory);
    }
    if (!reportsExistsOnPath) {
      newValue = addDirectoryToPath(newValue, reportsInstallDirectory);
    }

    try {
      registry.setValue(ENVIRONMENT_REGISTRY_KEY, PATH_REGISTRY_VALUE, newValue);
    } catch (NativeLibException e) {
      // Not critical, so only log a warning.
      logger.log(Level.WARNING, ERROR, e);
    }

    // This also runs when the write above failed, because that failure is only logged.
    pathEnvironmentVariableChanged();
  }

  /**
   * A separator is added only when the path is non-empty and does not already end with one. For
   * example, an empty path gives C:\Cover, and A; gives A;C:\Cover.
   */
  private String addDirectoryToPath(String existingPath, String newDirectory) {
    StringBuilder newPath = new StringBuilder(existingPath);
    if (!existingPath.endsWith(File.pathSeparator) && !existingPath.isEmpty()) {
      newPath.append(File.pathSeparatorChar);
    }
    newPath.append(newDirectory);
    return newPath.toString();
  }

  /**
   * Sends a Windows message to notify processes about the <code>PATH</code> change.
   */
  void pathEnvironmentVariableChanged() {
    WindowsNotifications.pathEnvironmentVariableChanged();
  }
}
