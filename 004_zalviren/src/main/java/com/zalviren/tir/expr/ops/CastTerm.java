package com.zalviren.tir.expr.ops;

public class CastTerm {
}
