package com.zalviren.shaded.cover.ris.runtime.modules;

/**
 * Lets the modules already loaded at startup read the agent's module (the unnamed module of the
 * boot loader), so that their rewritten classes can call the runtime. Modules defined later are
 * handled when they are defined (<code>Runtime.onJdkInternalModuleModulesDefineModule</code>).
 *
 * For JDKs in which <code>java.lang.Module</code> does not exist, nothing is done.
 */
public final class BootModules {

  private BootModules() { }

  public static void readAgentModule() {
    if (! ModuleExporter.isModuleApiPresent()) {
      return;
    }
    for (final Module module : ModuleLayer.boot().modules()) {
      JdkModules.addReads(module, JdkModules.bootUnnamedModule);
    }
  }
}
