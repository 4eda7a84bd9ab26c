package com.zalviren.tir.expr;

public class ChainedExpression {
}
