package com.zalviren.tir.analysis;

public class TestCaseAnalysis {
}
