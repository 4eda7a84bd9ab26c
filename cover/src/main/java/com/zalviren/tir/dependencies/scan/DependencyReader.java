package com.zalviren.tir.dependencies.scan;

public class DependencyReader {
}
