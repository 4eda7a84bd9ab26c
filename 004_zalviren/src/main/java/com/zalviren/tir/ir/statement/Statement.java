package com.zalviren.tir.ir.statement;

public class Statement {
}
