package com.zalviren.tir.expr.value.arg;

public class LiteralArgument {
}
