package com.zalviren.tir.expr.node;

public class InvocationExpression {
}
