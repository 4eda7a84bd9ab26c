package com.zalviren.tir;

public class ExpressionBuilder {
}
