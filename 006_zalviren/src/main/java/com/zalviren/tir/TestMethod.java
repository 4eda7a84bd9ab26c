package com.zalviren.tir;

public class TestMethod {
}
