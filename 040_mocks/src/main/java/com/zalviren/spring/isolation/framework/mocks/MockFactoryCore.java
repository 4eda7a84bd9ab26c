package com.zalviren.spring.isolation.framework.mocks;

import java.util.LinkedHashMap;
import java.util.Map;

public class MockFactoryCore{
    private final Map<String, MockBeanFactory> factoriesByBeanName = new LinkedHashMap<>();

    public void addFactory (String fqn, MockBeanFactory fact) {
        // The first factory registered under a name wins; later registrations for the same name
        // are ignored.
        factoriesByBeanName.putIfAbsent(fqn, fact);
    }

    public MockBeanFactory getBeanFactory (String fqn) {
        return factoriesByBeanName.getOrDefault(fqn, null);
    }

    public boolean hasBeanFactory (String fqn) {
        return factoriesByBeanName.containsKey(fqn);
    }

    /**
     * Returns null when no factory is registered for the name.
     */
    public Object getMockOrBean (String fqn) {
        MockBeanFactory fact = factoriesByBeanName.getOrDefault(fqn, null);
        if (fact != null) {
            return fact.create();
        }
        return null;
    }
}
