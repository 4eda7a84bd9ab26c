package com.zalviren.tir;

public class TestAnnotation {
}
