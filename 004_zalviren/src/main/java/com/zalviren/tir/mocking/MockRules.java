package com.zalviren.tir.mocking;

public class MockRules {
}
