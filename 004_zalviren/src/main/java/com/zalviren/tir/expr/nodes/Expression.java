package com.zalviren.tir.expr.nodes;

public class Expression {
}
