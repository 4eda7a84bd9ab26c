package com.zalviren.tir;

public class ContextWriter {
}
