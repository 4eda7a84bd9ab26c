package com.zalviren.tir.ast.statement;

public class TirStatement {
}
