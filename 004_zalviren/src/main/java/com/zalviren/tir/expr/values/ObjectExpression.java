package com.zalviren.tir.expr.values;

public class ObjectExpression {
}
