package com.zalviren.tir.mocking;

public interface MockingDecider {
}
