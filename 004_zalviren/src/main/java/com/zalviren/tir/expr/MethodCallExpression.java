package com.zalviren.tir.expr;

public class MethodCallExpression {
}
