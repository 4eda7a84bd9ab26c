package com.zalviren.cover.spring.lite;

import com.zalviren.tir.TypeResolver;

/**
 * A resolver that resolves the dependencies of a method under test through a Spring context; the
 * solver is asked again for them in each test, and their mocks are registered.
 */
public interface ControllerMethodRef extends TypeResolver {
}
