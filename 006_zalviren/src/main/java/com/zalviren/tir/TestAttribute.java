package com.zalviren.tir;

public class TestAttribute {
}
