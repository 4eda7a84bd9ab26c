package com.zalviren.tir.code.statements;

/** The {@code MockedConstruction} resource that mocking the constructors of a class gives. */
public interface ConstructionMockValue {
}
