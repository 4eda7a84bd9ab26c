package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.List;

public class MethodsUnderTest {
    public final List<MethodIdentifier> methods;

    /**
     * @param methods list of methods to test. Cannot be empty.
     */
    public MethodsUnderTest(final List<MethodIdentifier> methods) {
        // Emptiness is checked only when assertions are enabled. The list is stored as given,
        // without copying.
        assert !methods.isEmpty() : "non-empty methods under test expected";
        this.methods = methods;
    }
}
