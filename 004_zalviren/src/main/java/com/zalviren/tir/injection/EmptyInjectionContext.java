package com.zalviren.tir.injection;

public class EmptyInjectionContext {
}
