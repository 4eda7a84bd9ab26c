package com.zalviren.shaded.cover.ris.runtime.modules;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Reflective wrapper around <code>jdk.internal.module.Modules</code>.
 *
 * On JDKs in which <code>java.lang.Module</code> does not exist, every method
 * does nothing, or returns <code>null</code> or an empty <code>Optional</code>.
 *
 * The package <code>jdk.internal.module</code> is expected to be exported
 * beforehand by <code>ModuleExporter</code>.
 */
public final class JdkModules {

    public static final Object bootUnnamedModule;
    private static final Method getModuleMethod;
    private static final Method addReadsMethod;
    private static final Method findLoadedModuleMethod;

    static {
        // This check only runs with assertions enabled. Otherwise initialization continues, and
        // later reflective calls may fail.
        if (ModuleExporter.isModuleApiPresent() && ! ModuleExporter.isExported()) {
            assert false : "Expected jdk.internal.module package to be already exported from java.base";
        }

        // Both are null on JDKs without modules, so every lookup below yields null.
        final Class<?> modulesClass = ModuleExporter.loadClassOrNull("jdk.internal.module.Modules");
        final Class<?> moduleClass  = ModuleExporter.loadClassOrNull("java.lang.Module");

        // Must be assigned before getModuleOf is called for bootUnnamedModule, since that method
        // uses this field.
        getModuleMethod           = ModuleExporter.findDeclaredMethod(Class.class, "getModule");
        addReadsMethod            = ModuleExporter.findDeclaredMethod(modulesClass, "addReads", moduleClass, moduleClass);

        // The result of this lookup is not used.
        ModuleExporter.findDeclaredMethod(modulesClass, "addOpens", moduleClass, String.class, moduleClass);

        findLoadedModuleMethod    = ModuleExporter.findDeclaredMethod(modulesClass, "findLoadedModule", String.class);

        // Null on JDKs without java.lang.Module.
        bootUnnamedModule = getModuleOf(JdkModules.class);
        if (bootUnnamedModule != null) {
            assert bootUnnamedModule.toString().startsWith("unnamed module") : String.format("Unexpected BOOT_UNNAMED_MODULE = %s", bootUnnamedModule);
        }
    }

    private JdkModules() {
        // Avoid instantiating
    }

    /**
     * Get the runtime module of the given class, via
     * <code>java.lang.Class::getModule()</code>.
     *
     * @return runtime module of the given class, or <code>null</code> if <code>java.lang.Module</code> does not exist
     */
    private static Object getModuleOf(final Class<?> clazz) {
        if (! ModuleExporter.isModuleApiPresent()) {
            return null;
        }
        try {
            return JdkModules.getModuleMethod.invoke(clazz);
        }
        catch (IllegalAccessException | InvocationTargetException unexpectedMethodAccessError) {
            throw new AssertionError("Class.getModule() should never throw", unexpectedMethodAccessError);
        }
    }

    /**
     * Update module <code>from</code> to read module <code>to</code>.
     */
    public static void addReads(final Object from, final Object to) {
        if (! ModuleExporter.isModuleApiPresent()) {
            return;
        }
        try {
            // addReads is static, hence the null receiver. Failures inside the call surface as
            // IllegalArgumentException carrying the original cause.
            JdkModules.addReadsMethod.invoke(null, from, to);
        }
        catch (IllegalAccessException unexpectedMethodAccessError) {
            throw new AssertionError("Modules.addReads() should be accessible", unexpectedMethodAccessError);
        }
        catch (InvocationTargetException exeInMethod) {
            throw new IllegalArgumentException(exeInMethod.getCause());
        }
    }

    /**
     * Find the runtime module for the given module name.
     */
    public static Optional<?> findLoadedModule(final String moduleName) {
        if (! ModuleExporter.isModuleApiPresent()) {
            return Optional.empty();
        }
        try {
            // Like addReads, a static call. An exception thrown inside the method is rethrown as
            // IllegalArgumentException with its cause.
            return (Optional<?>)JdkModules.findLoadedModuleMethod.invoke(null, moduleName);
        }
        catch (IllegalAccessException unexpectedMethodAccessError) {
            throw new AssertionError("Modules.findLoadedModule() should be accessible", unexpectedMethodAccessError);
        }
        catch (InvocationTargetException exeInMethod) {
            throw new IllegalArgumentException(exeInMethod.getCause());
        }
    }

}
