package com.zalviren.tir.code.expressions;

public class TypedExpression {
}
