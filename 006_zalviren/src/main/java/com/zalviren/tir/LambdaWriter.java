package com.zalviren.tir;

public class LambdaWriter {
}
