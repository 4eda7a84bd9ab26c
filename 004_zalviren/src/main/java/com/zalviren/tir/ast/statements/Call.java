package com.zalviren.tir.ast.statements;

public class Call {
}
