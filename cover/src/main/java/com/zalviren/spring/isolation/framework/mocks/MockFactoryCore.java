package com.zalviren.spring.isolation.framework.mocks;

import com.zalviren.fuzztest.shared.proxy.MockFactoryCreator;

import java.util.LinkedHashMap;
import java.util.Map;

public class MockFactoryCore{
    private final Map<String, MockFactoryCreator> factoriesByBeanName = new LinkedHashMap<>();

    public void addFactory (String fqn, MockFactoryCreator fact) {
        // The first factory registered under a name wins; later registrations for the same name
        // are ignored.
        factoriesByBeanName.putIfAbsent(fqn, fact);
    }

    public MockFactoryCreator getBeanFactory (String fqn) {
        return factoriesByBeanName.getOrDefault(fqn, null);
    }

    public boolean hasBeanFactory (String fqn) {
        return factoriesByBeanName.containsKey(fqn);
    }

    /**
     * Returns null when no factory is registered for the name.
     */
    public Object getMockOrBean (String fqn) {
        MockFactoryCreator fact = factoriesByBeanName.getOrDefault(fqn, null);
        if (fact != null) {
            return fact.create();
        }
        return null;
    }
}
