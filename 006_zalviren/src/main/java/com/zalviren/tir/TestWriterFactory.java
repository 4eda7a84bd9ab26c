package com.zalviren.tir;

public class TestWriterFactory {
}
