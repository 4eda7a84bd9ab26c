package com.zalviren.tir.runtime.context;

public class ExpressionContext {
}
