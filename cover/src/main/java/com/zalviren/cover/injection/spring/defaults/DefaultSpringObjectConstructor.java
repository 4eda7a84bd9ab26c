package com.zalviren.cover.injection.spring.defaults;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;

/**
 * The Spring object constructor used when the user's project has no Spring that the isolation
 * jar can link against: it knows no controllers, mappings or repositories.
 */
public final class DefaultSpringObjectConstructor implements SpringObjectConstructor {
}
