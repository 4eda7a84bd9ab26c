package com.zalviren.tir.expression;

public class ValueArgument {
}
