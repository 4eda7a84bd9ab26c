package com.zalviren.tir;

public class TestWriter {
}
