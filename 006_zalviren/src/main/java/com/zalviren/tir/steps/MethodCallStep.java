package com.zalviren.tir.steps;

public class MethodCallStep {
}
