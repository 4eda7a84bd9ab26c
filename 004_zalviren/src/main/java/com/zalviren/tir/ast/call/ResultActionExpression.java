package com.zalviren.tir.ast.call;

public class ResultActionExpression {
}
