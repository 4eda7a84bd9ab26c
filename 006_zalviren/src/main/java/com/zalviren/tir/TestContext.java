package com.zalviren.tir;

public class TestContext {
}
