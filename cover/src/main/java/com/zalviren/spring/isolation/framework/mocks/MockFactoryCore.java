/*
 * Registry of mock factories keyed by name; lookups return the factory itself or an object it
 * builds, and return null when the name is unregistered.
 */
package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.MockFactoryCreator;

import java.util.LinkedHashMap;
import java.util.Map;

public class MockFactoryCore{
    private final Map<String, MockFactoryCreator> factoriesByBeanName = new LinkedHashMap<>();

    public void addFactory (String fqn, MockFactoryCreator factory) {
        // putIfAbsent ignores duplicate names, so the first factory registered for a name stays.
        factoriesByBeanName.putIfAbsent(fqn, factory);
    }

    public MockFactoryCreator getBeanFactory (String fqn) {
        return factoriesByBeanName.getOrDefault(fqn, null);
    }

    public boolean hasBeanFactory (String fqn) {
        return factoriesByBeanName.containsKey(fqn);
    }

    public Object getMockOrBean (String fqn) {
        MockFactoryCreator factory = factoriesByBeanName.getOrDefault(fqn, null);
        if (factory != null) {
            // Calls create() again on every lookup rather than caching a result.
            return factory.create();
        }
        return null;
    }
}
