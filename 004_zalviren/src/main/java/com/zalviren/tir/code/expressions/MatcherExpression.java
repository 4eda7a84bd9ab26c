package com.zalviren.tir.code.expressions;

public class MatcherExpression {
}
