package com.zalviren.tir;

public class TestCaseWriter {
}
