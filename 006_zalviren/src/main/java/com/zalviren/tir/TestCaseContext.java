package com.zalviren.tir;

public class TestCaseContext {
}
