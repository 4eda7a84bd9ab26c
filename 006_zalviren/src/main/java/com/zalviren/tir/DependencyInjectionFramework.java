package com.zalviren.tir;

public class DependencyInjectionFramework {
}
