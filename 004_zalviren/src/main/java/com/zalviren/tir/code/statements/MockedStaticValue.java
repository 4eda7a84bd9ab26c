package com.zalviren.tir.code.statements;

/** The {@code MockedStatic} resource that static mocking of a class gives. */
public interface MockedStaticValue {
}
