/*
 * Registers the "Programs and Features" uninstall entry under the APP_NAME variable instead of the
 * versioned name. Before the parent listener writes that entry, it deletes a fixed legacy
 * uninstall key and any existing key with the same unversioned name under HKEY_LOCAL_MACHINE.
 * Registry logging is switched on around these deletions and the recorded changes are kept, so
 * cleanUp can rewind them if the installation fails. A failed deletion is only logged as a
 * warning, and the parent's afterPacks runs in either case.
 */
package com.zalviren.cover.izpack;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.event.ProgressListener;
import com.izforge.izpack.api.exception.NativeLibException;
import com.izforge.izpack.api.exception.WrappedNativeLibException;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.api.rules.RulesEngine;
import com.izforge.izpack.api.substitutor.VariableSubstitutor;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import com.izforge.izpack.event.RegistryInstallerListener;
import com.izforge.izpack.installer.data.UninstallData;
import com.izforge.izpack.installer.unpacker.IUnpacker;
import com.izforge.izpack.util.Housekeeper;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends {@link RegistryInstallerListener} with an additional entry in "Programs and Features"
 * using the uninstall name instead of the uninstall name with the version suffix.
 */
public class NameWithoutVersionRegistryInstallerListener extends RegistryInstallerListener {
  private static final String LEGACY_INSTALLER_KEY =
      "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
          + "\\Diffblue Cover 2022.05.02\\";
  private static final String ERROR =
      "Unable to remove legacy \"Diffblue Cover\" entry in \"Programs and Features\".";
  private static final Logger logger =
      Logger.getLogger(NameWithoutVersionRegistryInstallerListener.class.getName());
  private final RegistryHandler registry;
  /**
   * Stays empty until afterPacks captures a non-null log. While it is empty, cleanUp restores
   * nothing, e.g. when no deletion was recorded or afterPacks never ran.
   */
  private List<Object> registryModificationLog = Collections.emptyList();

  public NameWithoutVersionRegistryInstallerListener(
      IUnpacker unpacker, VariableSubstitutor substitutor, InstallData installData,
      UninstallData uninstallData, Resources resources, RulesEngine rules,
      Housekeeper housekeeper, RegistryDefaultHandler handler) {
    super(unpacker, substitutor, installData, uninstallData, resources, rules,
        housekeeper, handler);
    // The single handler instance is shared by afterPacks and cleanUp, so the logging set up in
    // one and replayed in the other acts on the same object.
    registry = handler.getInstance();
  }

  @Override
  protected String getUninstallName() {
    // Overrides the parent's uninstall name. afterPacks builds the key it deletes from this same
    // value.
    return getInstallData().getVariables().get("APP_NAME");
  }

  @Override
  public void afterPacks(List<Pack> packs, ProgressListener listener) {
    // This is built from the same name the entry is registered under, so an entry left by a
    // previous install is deleted first.
    String uninstallRegistryEntry =
        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + getUninstallName();
    try {
      // Logging has to be active before the deletions so that they are recorded and can be rewound
      // in cleanUp.
      registry.activateLogging();
      registry.setRoot(RegistryHandler.HKEY_LOCAL_MACHINE);
      // remove legacy Diffblue Cover 2022.05.02 entry.
      if (registry.keyExist(LEGACY_INSTALLER_KEY)) {
        registry.deleteKey(LEGACY_INSTALLER_KEY);
      }

      if (registry.keyExist(uninstallRegistryEntry)) {
        registry.deleteKey(uninstallRegistryEntry);
      }
      // This local shadows the field; only a non-null log replaces the empty default.
      List<Object> registryModificationLog = registry.getLoggingInfo();
      if (registryModificationLog != null) {
        this.registryModificationLog = registryModificationLog;
      }
      // Stops recording once the deletions have been captured.
      registry.resetLogging();
    } catch (NativeLibException e) {
      // Not critical, so only log a warning.
      logger.log(Level.WARNING, ERROR, e);
    }

    super.afterPacks(packs, listener);
  }

  @Override
  public void cleanUp() {
    // On a failed installation, restore the registry entries deleted in afterPacks.
    if (!registryModificationLog.isEmpty()) {
      InstallData installData = getInstallData();
      if (!installData.isInstallSuccess()) {
        try {
          registry.activateLogging();
          registry.setLoggingInfo(registryModificationLog);
          // Replays the captured log in reverse, recreating the deleted keys. Unlike in
          // afterPacks, a failure here is rethrown rather than logged.
          registry.rewind();
        } catch (NativeLibException e) {
          throw new WrappedNativeLibException(e, getInstallData().getMessages());
        }
      }
    }
    super.cleanUp();
  }
}
