package com.zalviren.tir.builder.util;

public class BuilderSupport {
}
