package com.zalviren.tir;

public class TestCase {
}
