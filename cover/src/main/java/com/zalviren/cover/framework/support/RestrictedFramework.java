package com.zalviren.cover.framework.support;

import com.zalviren.tir.Framework;

/**
 * A framework of the code under test that restricts how the test class may hold its mocks: with
 * the mock-field restriction enabled, a test of such code gets no mock fields.
 */
public interface RestrictedFramework extends Framework {}
