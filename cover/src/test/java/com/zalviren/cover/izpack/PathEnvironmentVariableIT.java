package com.zalviren.cover.izpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.coi.tools.os.win.RegDataContainer;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.core.os.RegistryDefaultHandler;
import com.izforge.izpack.core.os.RegistryHandler;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install and uninstall listeners on a registry handler that keeps its values in a map (the
 * real registry and the change broadcast need Windows). On Linux the PATH separator is ':'.
 */
class PathEnvironmentVariableIT {

  private static final String PATH = AddDiffblueCoverToPathEnvironmentVariable.ENVIRONMENT_REGISTRY_KEY + "Path";

  @TempDir Path dir;

  private final Map<String, String> values = new HashMap<>();
  private boolean broadcast;

  private final RegistryHandler registry = new RegistryHandler() {
    @Override
    public void setRoot(int root) {
    }

    @Override
    public RegDataContainer getValue(String key, String value, RegDataContainer defaultValue) {
      String data = values.get(key + value);
      return data == null ? defaultValue : new RegDataContainer(data);
    }

    @Override
    public void setValue(String key, String value, String contents) {
      values.put(key + value, contents);
    }
  };

  private final RegistryDefaultHandler handler = new RegistryDefaultHandler(null) {
    @Override
    public synchronized RegistryHandler getInstance() {
      return registry;
    }
  };

  @Test
  void installAddsTheProgramFoldersToPathOnceAndUninstallRemovesThem() {
    values.put(PATH, "/usr/bin");
    InstallData installData = mock(InstallData.class);
    when(installData.getInstallPath()).thenReturn(dir.toString());

    install(installData);
    assertEquals("/usr/bin:" + dir + ":" + dir + "/cover-reports/bin", values.get(PATH));
    assertTrue(broadcast);

    broadcast = false;
    install(installData);
    assertEquals("/usr/bin:" + dir + ":" + dir + "/cover-reports/bin", values.get(PATH));
    assertFalse(broadcast);

    new RemoveDiffblueCoverFromPathEnvironmentVariable(handler, null).afterDelete(
        List.of(dir.resolve("cover.jar").toFile(), dir.resolve("cover-reports/bin/report").toFile()), null);
    assertEquals("/usr/bin", values.get(PATH));
  }

  private void install(InstallData installData) {
    new AddDiffblueCoverToPathEnvironmentVariable(installData, handler) {
      @Override
      void pathEnvironmentVariableChanged() {
        broadcast = true;
      }
    }.afterPacks(List.of(), null);
  }
}
