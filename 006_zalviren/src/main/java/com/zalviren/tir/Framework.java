package com.zalviren.tir;

/** A framework the test runs with, such as a mocking or dependency injection framework. */
public interface Framework {
}
