package com.zalviren.tir.model.context;

public class GenerationContext {
}
