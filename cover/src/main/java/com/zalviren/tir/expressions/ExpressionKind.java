package com.zalviren.tir.expressions;

public class ExpressionKind {
}
