package com.zalviren.cover.classloading.clock;

import com.zalviren.cover.agent.InjectedClockRuntime;
import com.zalviren.cover.classloading.ResourceDecryptor;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.shaded.org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Class for finding out which {@link MethodReference methods} 
 * should be rewritten, and what to rewrite them to.
 * 
 */
public final class ClockMethodRegistry {
    /**
     * Loaded once, during class initialisation. A load failure therefore makes this class
     * unusable.
     */
    private static final Map<MethodReference, String> methodNames =
            loadMethodNames();

    private static Map<MethodReference, String> loadMethodNames() {
        try (InputStream is = ResourceDecryptor.openEncryptedResource()) {
            // Keys are parsed into MethodReferences and values are runtime method names. The
            // result is read-only.
            return Collections.unmodifiableMap(
                new Yaml().<Map<String, String>>load(is).entrySet().stream().collect(
                    StreamCollectors.toMap(
                        k -> MethodReference.parse(k.getKey()),
                        Map.Entry::getValue
                    )
                )
            );
        } catch (IOException e) {
            // An IOException while opening or reading the resource becomes an
            // IllegalStateException.
            throw new IllegalStateException("Failed to load resource", e);
        }
    }

    /**
     * Return the name of the given method.
     * 
     * @param methodReference
     *                the method to use.
     * @return the name of the method, or empty if it is not in the registry
     */
    public static Optional<String> getMethodName(MethodReference methodReference) {
        // An unregistered method gives an empty Optional, never null.
        return Optional.ofNullable(methodNames.get(methodReference));
    }

    /**
     * Invoke the given method from the {@link InjectedClockRuntime}
     * class and return the result.
     * 
     * @param methodReference
     *                the method identifier
     * @return the result of invoking the method, or empty if not recognised
     */
    public static Optional<Object> invokeRuntimeMethod(
        MethodReference methodReference) {
        return getMethodName(methodReference).map(methodName -> {
            try {
                // Only a public no-argument static method with that name is looked up, and it is
                // invoked with a null receiver. Lookup and invocation failures are wrapped in
                // BaseException.
                return InjectedClockRuntime.class.getMethod(methodName)
                    .invoke(null);
            } catch (
                NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
                throw new BaseException(new UnexpectedMessage(MessageFormat
                    .format(
                        "Failed to find method: {0}.{1}()",
                        InjectedClockRuntime.class.getName(),
                        methodName), e));
            }
        });
    }
}
