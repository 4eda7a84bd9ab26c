package com.zalviren.tir.ir.assertion;

public class AssertStatement {
}
