package com.zalviren.tir.expression.spec.param;

public class ValueParameterSpec {
}
