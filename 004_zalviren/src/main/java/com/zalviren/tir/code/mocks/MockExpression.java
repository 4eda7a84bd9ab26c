package com.zalviren.tir.code.mocks;

public class MockExpression {
}
