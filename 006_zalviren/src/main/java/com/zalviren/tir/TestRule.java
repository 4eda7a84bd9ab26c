package com.zalviren.tir;

public class TestRule {
}
