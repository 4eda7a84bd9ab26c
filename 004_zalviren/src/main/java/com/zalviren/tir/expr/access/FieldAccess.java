package com.zalviren.tir.expr.access;

public class FieldAccess {
}
