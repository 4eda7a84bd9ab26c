package com.zalviren.tir.step.framework;

public class FrameworkMethodStep {
}
