package com.zalviren.tir;

public interface InjectionFramework {
}
