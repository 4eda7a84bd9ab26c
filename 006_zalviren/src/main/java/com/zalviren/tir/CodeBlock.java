package com.zalviren.tir;

public class CodeBlock {
}
