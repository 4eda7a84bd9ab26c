package com.zalviren.tir.expr.core;

public class AssertionStatement {
}
