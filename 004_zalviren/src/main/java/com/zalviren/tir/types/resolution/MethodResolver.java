package com.zalviren.tir.types.resolution;

public class MethodResolver {
}
