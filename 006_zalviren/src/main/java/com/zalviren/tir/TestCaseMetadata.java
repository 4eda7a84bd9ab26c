package com.zalviren.tir;

public class TestCaseMetadata {
}
