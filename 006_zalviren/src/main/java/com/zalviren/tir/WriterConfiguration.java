package com.zalviren.tir;

public class WriterConfiguration {
}
