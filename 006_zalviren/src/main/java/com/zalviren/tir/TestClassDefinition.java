package com.zalviren.tir;

public class TestClassDefinition {
}
