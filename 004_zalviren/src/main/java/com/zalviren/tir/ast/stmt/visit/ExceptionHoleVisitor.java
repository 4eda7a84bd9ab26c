package com.zalviren.tir.ast.stmt.visit;

public class ExceptionHoleVisitor {
}
