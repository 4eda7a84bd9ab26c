package com.zalviren.tir.expr.type;

public class ValueType {
}
