package com.zalviren.tir.expression.invocation;

public class InvocationOption {
}
