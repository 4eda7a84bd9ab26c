package com.zalviren.tir;

public interface DependencyProvider {
}
