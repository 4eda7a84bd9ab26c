package com.zalviren.tir.bytecode;

public class ClassFileReader {
}
