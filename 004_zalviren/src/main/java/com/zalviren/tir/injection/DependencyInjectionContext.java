package com.zalviren.tir.injection;

public interface DependencyInjectionContext {
}
