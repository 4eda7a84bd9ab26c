package com.zalviren.tir;

public class TirExpression {
}
