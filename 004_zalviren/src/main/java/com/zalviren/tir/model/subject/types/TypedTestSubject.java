package com.zalviren.tir.model.subject.types;

/** A test subject that is a type of the code under test. */
public interface TypedTestSubject extends TestSubject {
}
