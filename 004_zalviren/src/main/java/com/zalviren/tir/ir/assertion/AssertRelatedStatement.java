package com.zalviren.tir.ir.assertion;

public class AssertRelatedStatement {
}
