package com.zalviren.tir.steps.core.mocking;

public class MockWhen {
}
