package com.zalviren.tir.expr.arrays;

public class ArrayExpression {
}
