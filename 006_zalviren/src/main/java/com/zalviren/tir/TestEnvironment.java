package com.zalviren.tir;

public class TestEnvironment {
}
