package com.zalviren.tir.expr.assertions;

public class ConditionAssertion {
}
