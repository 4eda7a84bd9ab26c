package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * Name and value of a path-variable annotation, produced by SpringFactories.tryCastToPathVariable.
 * Either may be empty; the parameter's own name applies when both are.
 */
public interface PathVariable {

  String getName();

  String getValue();
}
