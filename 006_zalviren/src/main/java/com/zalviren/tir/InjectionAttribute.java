package com.zalviren.tir;

public interface InjectionAttribute {
}
