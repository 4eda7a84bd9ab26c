package com.zalviren.tir;

public class ExpressionFactory {
}
