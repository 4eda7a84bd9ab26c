package com.zalviren.tir.ast.statement;

public class TirCall {
}
