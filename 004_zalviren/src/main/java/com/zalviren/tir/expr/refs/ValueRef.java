package com.zalviren.tir.expr.refs;

public class ValueRef {
}
