package com.zalviren.tir;

public class TestFileSpec {
}
