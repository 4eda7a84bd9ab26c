package com.zalviren.tir;

public class LambdaValue {
}
