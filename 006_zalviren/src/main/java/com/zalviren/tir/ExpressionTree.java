package com.zalviren.tir;

public class ExpressionTree {
}
