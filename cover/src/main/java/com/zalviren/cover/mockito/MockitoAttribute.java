package com.zalviren.cover.mockito;

import com.zalviren.cover.spring.BeanDependency;
import com.zalviren.cover.spring.SpringFactoryRegistry;
import com.zalviren.tir.Attribute;
import com.zalviren.tir.Dependency;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.types.JavaType;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Attribute that describes the Mockito mocks and how they are injected.
 */
public final class MockitoAttribute implements Attribute {

    /**
     * Entries keep their insertion order, and stream, toJson and toString list them in that order.
     */
    private final ImmutableList<Dependency> mocks;
    private final ImmutableList<Dependency> injectMocks;

    public MockitoAttribute(
            ImmutableList<Dependency> mocks,
            ImmutableList<Dependency> injectMocks) {
        this.mocks = mocks;
        this.injectMocks = injectMocks;
    }

    public boolean isMockOnly() {
        return false;
    }

    /**
     * Get the set of types of mocks that need to be created, i.e. the fields annotated with
     * {@code @Mock }.
     *
     * @return A collection of mock descriptions.
     */
    public List<Dependency> getMocks() {
        return mocks;
    }

    /**
     * Get the types and information of the fields that need to be injected, i.e. the fields
     * annotated with {@code @InjectMocks }.
     *
     * @return The fields that need injecting.
     */
    public ImmutableList<Dependency> getInjectMocks() {
        return injectMocks;
    }

    /**
     * Create an attribute from the given registry. The class under test is always injected; a
     * dependency is mocked if its type matches the filter or is an interface.
     *
     * @param registry the registry to parse
     * @return The parsed attribute
     */
    public static MockitoAttribute create(
            SpringFactoryRegistry registry, ClassType cut, Predicate<JavaType> typeFilter) {
        MockitoAttributeBuilder builder = new MockitoAttributeBuilder();
        // The class under test always comes first in injectMocks and is never mocked, even if it
        // matches the filter or is an interface.
        builder.injectMocks.add(new Dependency(cut, null));
        for (BeanDependency bean : registry.keys()) {
            // Primitive dependencies are left out of both lists.
            if (!bean.type.isPrimitive()) {
                JavaType type = bean.type;
                // A type whose Class cannot be resolved counts as not an interface, so it is
                // injected unless the filter matches it.
                if (typeFilter.test(type)
                        || type.runtimeClass().map(Class::isInterface).orElse(false)) {
                    builder.mocks.add(bean);
                } else {
                    builder.injectMocks.add(bean);
                }
            }
        }
        // The copies keep the attribute unaffected by later changes to the builder's lists.
        return new MockitoAttribute(
                ImmutableList.copyOf(builder.mocks), ImmutableList.copyOf(builder.injectMocks));
    }

    /**
     * Get whether the attribute contains the given mock or injected type.
     *
     * @param type the mock or injected type to check
     * @return true if the attribute contains the given type
     */
    public boolean containsMock(JavaType type) {
        // Matches on type only and ignores the qualifier, so any dependency of this type counts.
        return stream().anyMatch(it -> it.type.equals(type));
    }

    /**
     * Get a stream over the mocks and the injectMocks contained in the attribute.
     *
     * @return a stream over all mocks and injectMocks
     */
    public Stream<Dependency> stream() {
        // Mocks come before injected values.
        return Stream.concat(mocks.stream(), injectMocks.stream());
    }

    /**
     * Serialize as JSON.
     *
     * @return JSON encoded formal context.
     */
    @SuppressWarnings("unchecked") // Super class is un-typed.
    public JSONObject toJson() {
        final JSONObject result = new JSONObject();
        result.put("attributeKind", "Mockito");
        // Both arrays are always written, and are empty when there are no entries.
        final JSONArray mockList = new JSONArray();
        mocks.forEach(mock -> mockList.add(mock.toJson()));
        result.put("mockList", mockList);
        final JSONArray injectMocksList = new JSONArray();
        injectMocks.forEach(inject -> injectMocksList.add(inject.toJson()));
        result.put("injectMocksList", injectMocksList);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        final String separator = System.lineSeparator();
        result.append("MockitoDependencyInjection").append(separator);
        // Empty sections are left out, so an attribute with no entries prints only the header
        // line.
        if (!mocks.isEmpty()) {
            result.append(" @Mock ").append(mocks).append(separator);
        }
        if (!injectMocks.isEmpty()) {
            result.append(" @InjectMocks ").append(injectMocks).append(separator);
        }
        return result.toString();
    }
}
