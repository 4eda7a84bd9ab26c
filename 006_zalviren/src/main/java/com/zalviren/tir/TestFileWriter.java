package com.zalviren.tir;

public class TestFileWriter {
}
