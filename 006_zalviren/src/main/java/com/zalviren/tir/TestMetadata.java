package com.zalviren.tir;

public class TestMetadata {
}
