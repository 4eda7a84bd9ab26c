package com.zalviren.tir;

public class LambdaBuilder {
}
