package com.zalviren.tir;

public class CodeBlockWriter {
}
