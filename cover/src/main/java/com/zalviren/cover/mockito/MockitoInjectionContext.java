package com.zalviren.cover.mockito;

import com.zalviren.cover.codegen.FakeTestClass;
import com.zalviren.cover.codegen.FieldSpec;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.naming.NameGenerator;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.Identifiers;
import com.zalviren.cover.commons.reflect.descriptor.HasTypeDescriptor;
import com.zalviren.cover.classloading.InMemoryClassLoader;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.types.TypeUtils;
import com.zalviren.tir.types.JavaType;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/** Context for injecting mock values. */
public final class MockitoInjectionContext {

    /**
     * Holds one unique field name for every dependency in the attribute, so describe and
     * readMockValue always find a name.
     */
    private Map<Dependency, String> mockNames;
    private MockitoAttribute attribute;
    private @Nullable ClassName runner;
    private String className;

    private MockitoInjectionContext(Map<Dependency, String> mockNames) {
        this.mockNames = mockNames;
    }

    private FieldSpec describe(final Dependency mock, final ClassName annotation) {
        JavaType type = mock.type;
        String fieldName = mockNames.get(mock);
        return new FieldSpec(fieldName, TypeUtils.descriptorOf(type), TypeUtils.signatureOf(type))
                .addAnnotation(((HasTypeDescriptor) annotation).getTypeDescriptor());
    }

    /**
     * Creates a context.
     *
     * @param attribute the attribute describing the value objects
     * @param className name of the test class to be generated
     * @param runner optional test runner
     * @return Mockito context
     */
    public static MockitoInjectionContext create(
            MockitoAttribute attribute, String className, @Nullable ClassName runner) {
        // Use a new generator, so no name clashes even if used multiple times.
        NameGenerator generator = new NameGenerator();
        // toMap throws IllegalStateException if the same dependency occurs more than once across
        // mocks and injectMocks. Names come from the type's class name and are made unique by the
        // generator, so two dependencies of one type get different fields.
        MockitoInjectionContext injectionContext =
                new MockitoInjectionContext(
                        attribute
                                .stream()
                                .collect(
                                        Collectors.toMap(
                                                Function.identity(),
                                                dependency -> generator.uniqueName(
                                                        Identifiers.toVariableName(
                                                                TypeUtils.classNameOf(dependency.type))))));
        // These fields are set only here, after construction, and defineClass depends on all
        // three.
        injectionContext.className = className;
        injectionContext.attribute = attribute;
        injectionContext.runner = runner;
        return injectionContext;
    }

    /**
     * Define a fake class with all the required fields.
     *
     * @param loader the class loader to use
     * @return the defined class
     */
    public Class<?> defineClass(InMemoryClassLoader loader) {
        FakeTestClass fakeTestClass = new FakeTestClass();
        fakeTestClass.setPackageName(className);
        // The runner, which may be null, becomes the superclass of the generated class.
        fakeTestClass.setSuperClass(runner);
        // Injected fields are declared before mock fields.
        attribute.getInjectMocks().stream()
                .map(mock -> this.describe(mock, MockitoInjector.injectMocksAnnotation))
                .forEach(fakeTestClass::addField);
        attribute.getMocks().stream()
                .map(mock -> this.describe(mock, MockitoInjector.mockAnnotation))
                .forEach(fakeTestClass::addField);
        return fakeTestClass.withDefaultConstructor().defineClass(loader);
    }

    /**
     * Read a mock/injected mock value. Does this via reflection, so should be called within the
     * custom class loader.
     *
     * @param descriptor the descriptor of the mock
     * @param instance an instance of the defined test class
     * @return pair of the mock/injected mockfield name and value
     */
    @SneakyThrows
    public Pair<String, Object> readMockValue(
            Dependency descriptor, Object instance) {
        String fieldName = mockNames.get(descriptor);
        // Looks the field up by its generated name; only fields declared on the class itself are
        // found.
        Field mockField = instance.getClass().getDeclaredField(fieldName);
        // This lets reflection read the field whatever its declared access.
        mockField.setAccessible(true);
        return Pair.of(fieldName, mockField.get(instance));
    }
}
