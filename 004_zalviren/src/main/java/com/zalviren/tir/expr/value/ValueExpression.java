package com.zalviren.tir.expr.value;

public class ValueExpression {
}
