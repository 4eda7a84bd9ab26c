package com.zalviren.tir.analysis.decoration;

public class ModelDecorator {
}
