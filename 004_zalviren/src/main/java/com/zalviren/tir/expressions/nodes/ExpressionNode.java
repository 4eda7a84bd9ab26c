package com.zalviren.tir.expressions.nodes;

public class ExpressionNode {
}
