package com.zalviren.tir.code.mocks.parts;

/** What a stubbed method of a mock does when it is called. */
public interface MockAction {
}
