/*
 * Implements the injection framework for Mockito attributes. createContext generates a test class
 * with one annotated field per mock and injected dependency, defines and instantiates it, lets the
 * Mockito proxy initialise it, then reads each field back by reflection into a MockValueRegistry.
 * selectRunner separately picks a runner or extension name from the test framework and Mockito
 * version.
 */
package com.zalviren.cover.mockito;

import com.zalviren.cover.isolation.proxy.ProxyLoader;
import com.zalviren.cover.commons.function.Suppliers;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.mocking.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.classloading.InMemoryClassLoader;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.InjectionFramework;
import com.zalviren.tir.injection.ValueRegistry;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.types.JavaType;

import java.net.URL;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** Dependency injection framework implementation for Mockito. */
public class MockitoInjector implements InjectionFramework {

    /**
     * Returned by selectRunner: the runners package for the listed early versions, the junit
     * package for other versions, the extension for JUnit 5.
     */
    private static ClassName legacyRunner =
            new ClassName("org.mockito.runners", "MockitoJUnitRunner");
    private static ClassName junitRunner =
            new ClassName("org.mockito.junit", "MockitoJUnitRunner");
    private static ClassName jupiterRunner =
            new ClassName("org.mockito.junit.jupiter", "MockitoExtension");

    /**
     * Annotations put on the generated fields by MockitoInjectionContext.defineClass.
     */
    public static final ClassName mockAnnotation =
            new ClassName("org.mockito", "Mock");

    public static final ClassName injectMocksAnnotation =
            new ClassName("org.mockito", "InjectMocks");

    private final ClassLoader classLoader;

    private final Supplier<MockitoProxy> proxySupplier;

    public MockitoInjector(ClassLoader classLoader) {
        this.classLoader = classLoader;
        // Memoized, so the proxy is looked up lazily at the first get in createContext rather than
        // here; an absent proxy becomes null.
        this.proxySupplier =
                Suppliers.memoize(
                        () ->
                                        ProxyLoader.forClassLoader(this.classLoader)
                                                .getMockitoProxy()
                                                .orElse(null));
    }

    @Override
    public final boolean accepts(Attribute attribute) {
        return attribute instanceof MockitoAttribute;
    }

    @Override
    public final ValueRegistry createContext(
            Attribute attribute, String className, @Nullable ClassName testRunner) {
        // Thrown before the try, so it reaches the caller unwrapped rather than as an
        // AssertionError.
        if (!(attribute instanceof MockitoAttribute)) {
            throw new IllegalArgumentException("Attribute is not accepted by Mockito DI framework");
        }
        try {
            MockitoAttribute mockitoAttribute = (MockitoAttribute) attribute;
            MockitoInjectionContext injectionContext =
                    MockitoInjectionContext.create(mockitoAttribute, className, testRunner);

            InMemoryClassLoader customClassLoader = InMemoryClassLoader.ofUrlsWithParent(classLoader);

            Class<?> testClass = injectionContext.defineClass(customClassLoader);
            // Relies on the default constructor that defineClass adds to the generated class.
            Object testClassObject = testClass.getConstructor().newInstance();

            MockitoProxy proxy = proxySupplier.get();
            // Must run before the fields are read, since the annotated fields are assigned only by
            // Mockito's initialisation.
            proxy.initMocks(testClassObject);
            MockValueRegistry registry = new MockValueRegistry();

            for (final Dependency mock : mockitoAttribute.getMocks()) {
                Pair<String, Object> mockValue =
                        injectionContext.readMockValue(mock, testClassObject);
                // Only mocks get the invocation recorder attached; injected values are added to
                // the registry as-is.
                proxy.ensureInvocationListener(
                        mockValue.second, proxy.getMockInvocationRecorder());

                registry.add(mock, mockValue.second);
            }
            for (final Dependency injectMock : mockitoAttribute.getInjectMocks()) {
                Pair<String, Object> injectedMockValue =
                        injectionContext.readMockValue(injectMock, testClassObject);
                registry.add(injectMock, injectedMockValue.second);
            }

            return registry;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // Reflection failures and IllegalArgumentExceptions from inside the try are rethrown
            // with the cause attached.
            throw new AssertionError("Could not instantiate Mockito context", e);
        }
    }

    public final Attribute passThrough(
            ClassType cut, Attribute attribute, Predicate<JavaType> typeFilter) {
        // Returns the attribute unchanged; cut and typeFilter are not used.
        return attribute;
    }

    /**
     * Select the correct runner class based on test framework and mockito version.
     *
     * @param mockitoVersion mockito version
     * @param testFramework test framework
     * @return appropriate runner ClassName
     */
    public static ClassName selectRunner(
            MockitoVersion mockitoVersion, TestFrameworkSetting testFramework) {
        // Checked only when assertions are enabled; otherwise an unsupported Mockito version falls
        // to the default branch and gets junitRunner.
        assert (testFramework.isSupported())
                : "Test framework setting must be supported to get MockitoJunitRunner"
                        + " or MockitoExtension";
        // Decided before the version check, so JUnit 5 gets the extension whatever the Mockito
        // version.
        if (testFramework.equals(TestFrameworkSetting.JUnitJupiter5)) {
            return jupiterRunner;
        }
        assert (!mockitoVersion.equals(MockitoVersion.MOCKITO_VERSION_UNSUPPORTED))
                : "Mockito version must be supported to get MockitoJunitRunner";
        // E.g. MOCKITO_2_1_0 maps to the org.mockito.runners runner, while any other listed
        // version maps to org.mockito.junit.
        switch (mockitoVersion) {
            case MOCKITO_1_9_5:
            case MOCKITO_1_10_0:
            case MOCKITO_2_1_0:
                return legacyRunner;
            default:
                return junitRunner;
        }
    }
}
