package com.zalviren.tir.code.element;

public class ExcludedStatement {
}
