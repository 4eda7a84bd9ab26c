/*
 * Gathers mock and injected dependencies in two public mutable lists that callers fill directly,
 * before they are copied into an immutable MockitoAttribute.
 */
package com.zalviren.cover.mockito;

import com.zalviren.tir.Dependency;

import java.util.ArrayList;
import java.util.List;

/** Mutable builder for {@link MockitoAttribute}. */
public final class MockitoAttributeBuilder {

    public final List<Dependency> mocks = new ArrayList<>();
    public final List<Dependency> injectMocks = new ArrayList<>();

    public MockitoAttributeBuilder() {}
}
