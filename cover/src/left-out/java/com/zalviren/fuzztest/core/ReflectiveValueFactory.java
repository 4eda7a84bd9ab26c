/*
 * Builds sample values of Pattern, Path, File, URI and URL inside the execution engine by looking
 * up JDK methods with reflection and having the engine invoke them. The static create call makes a
 * fresh factory for each request and turns any Exception into a null result. File and URI are
 * derived from the temp Path, and URL from the URI, so the later types chain through the earlier
 * builders. Plain arguments are wrapped as engine literals before each call.
 */
package com.zalviren.fuzztest.core;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.core.runtime.ExecutionEngine;
import com.zalviren.tir.types.MethodRef;
import com.zalviren.tir.types.TypeInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * A factory for values of a few hard coded types, built through reflective method calls in the
 * execution engine.
 *
 * @param <T> the type in the execution engine representing user objects.
 */
class ReflectiveValueFactory<T> {
    private static final Logger logger = LoggerFactory.getLogger(ReflectiveValueFactory.class);

    /**
     * Engine that runs every lookup's invocation and wraps every argument.
     */
    private final ExecutionEngine<T> engine;

    /**
     * Returns a value of some hard coded type, or null if not available.
     *
     * @param clazz  the requested type.
     * @param engine the execution engine used to build the value.
     * @return a value of the requested type, or null if unavailable.
     */
    static <T> T create(Class<?> clazz, ExecutionEngine<T> engine) {
        try {
            ReflectiveValueFactory<T> factory = new ReflectiveValueFactory<>(engine);
            return factory.createForType(clazz);
        } catch (Exception ex) {
            return null;
        }
    }

    private T createForType(Class<?> clazz) throws NoSuchMethodException {
        // Matches by exact class equality, so a subtype or an implementation of Path gets null, as
        // does any type not listed.
        if (clazz.equals(Pattern.class)) {
            return createPattern();
        } else if (clazz.equals(Path.class)) {
            return createTempPath();
        } else if (clazz.equals(File.class)) {
            return createFile();
        } else if (clazz.equals(URI.class)) {
            return createUri();
        } else if (clazz.equals(URL.class)) {
            return createUrl();
        } else {
            return null;
        }
    }

    private T createPattern() throws NoSuchMethodException {
        MethodRef compileMethod =
                findMethod(Pattern.class, "compile", String.class);
        // Compiles a fixed pattern string that is wrapped as an engine literal first.
        return invokeStatic(compileMethod, wrapObject(".*\\.txt"));
    }

    private T createTempPath() throws NoSuchMethodException {
        MethodRef getPropertyMethod =
                findMethod(System.class, "getProperty", String.class);
        // The property name is a plain String, so wrapArguments turns it into an engine literal;
        // tmpDir is already an engine value.
        T tmpDir = invokeStatic(getPropertyMethod, "java.io.tmpdir");

        MethodRef getMethod =
                findMethod(Paths.class, "get", String.class, String[].class);
        // Paths.get takes a String and a String varargs array, so the array is wrapped explicitly;
        // the result is the path test.txt under the temp directory.
        return invokeStatic(getMethod, tmpDir, this.engine.wrapValue(
                TypeInfo.forClass(String[].class), new String[] {"test.txt"}));
    }

    private T createFile() throws NoSuchMethodException {
        // Reuses the temp Path, so the File names the same test.txt location.
        T path = createForType(Path.class);
        MethodRef fileMethod = findMethod(Path.class, "toFile");
        return invokeInstance(fileMethod, path);
    }

    private T createUri() throws NoSuchMethodException {
        T path = createForType(Path.class);
        MethodRef uriMethod = findMethod(Path.class, "toUri");
        return invokeInstance(uriMethod, path);
    }

    private T createUrl() throws NoSuchMethodException {
        // Goes Path, then URI, then URL through toUri and toURL.
        T uri = createForType(URI.class);
        MethodRef urlMethod = findMethod(URI.class, "toURL");
        return invokeInstance(urlMethod, uri);
    }

    private ReflectiveValueFactory(ExecutionEngine<T> engine) {
        this.engine = engine;
    }

    private T invokeStatic(MethodRef methodRef, Object... args) {
        // A null receiver marks a static call; both engine flags are passed as false.
        return this.engine.invokeChecked(methodRef, null, wrapArguments(args), false, false);
    }

    private T invokeInstance(MethodRef methodRef, T receiver, Object... args) {
        return this.engine.invokeChecked(methodRef, receiver, wrapArguments(args), false, false);
    }

    private static MethodRef findMethod(Class<?> clazz,
                                                   String methodName,
                                                   Class<?>... argTypes)
            throws NoSuchMethodException {
        // getDeclaredMethod sees only methods declared on that exact class; a
        // NoSuchMethodException propagates up to create, which returns null.
        Method method = clazz.getDeclaredMethod(methodName, argTypes);
        return MethodRef.fromMethod(method);
    }

    private T wrapObject(Object obj) {
        // The assertion runs only when assertions are enabled.
        assert TypeInfo.forClass(obj.getClass()).isLiteral();
        return this.engine.createInstance(obj.getClass(), obj);
    }

    private T construct(Class<?> clazz, Object... args) {
        TypeInfo type = TypeInfo.forClass(clazz);
        assert type.isLiteral();
        List<T> argsList = wrapArguments(args);
        T value = this.engine.newObject(type, argsList);
        return value;
    }

    @SuppressWarnings("unchecked")
    private List<T> wrapArguments(Object... args) {
        List<T> result = new ArrayList<>();
        if (args != null) {
            for (Object arg : args) {
                // A null argument would throw NullPointerException here.
                TypeInfo typeInfo = TypeInfo.forClass(arg.getClass());
                if (typeInfo.isLiteral()) {
                    result.add(wrapObject(arg));
                } else {
                    // Arguments whose type is not literal are taken to be engine values already;
                    // the cast is unchecked.
                    result.add((T) arg);
                }
            }
        }
        return result;
    }
}
