package com.zalviren.tir;

public class TestCaseUtils {
}
