package com.zalviren.cover.framework.testng;

import com.zalviren.tir.FieldReference;
import com.zalviren.tir.Framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TestNG runs every test method of a class on one instance, so fields that a test sets must be
 * reset afterwards: the TestNG teardown method sets these fields back to null.
 */
public final class TestNgFramework implements Framework {

  private final List<FieldReference> uninitialisedFields;

  public TestNgFramework(final List<FieldReference> uninitialisedFields) {
    this.uninitialisedFields = Collections.unmodifiableList(new ArrayList<>(uninitialisedFields));
  }

  public List<FieldReference> uninitialisedFields() {
    return uninitialisedFields;
  }
}
