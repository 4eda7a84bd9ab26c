package com.zalviren.tir;

public class TestClassSpec {
}
