package com.zalviren.tir.environment.creation;

public interface TestFactory {
}
