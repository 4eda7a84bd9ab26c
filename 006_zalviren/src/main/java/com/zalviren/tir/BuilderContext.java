package com.zalviren.tir;

public class BuilderContext {
}
