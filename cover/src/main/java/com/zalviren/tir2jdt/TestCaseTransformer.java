/*
 * Turns a list of test cases, with a method group as starting context, into a list of strings.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.tir.TestCase;

import java.util.List;

public interface TestCaseTransformer {
    List<String> transformTestCases(List<TestCase> getTestCase, MethodGroup initialContext);
}
