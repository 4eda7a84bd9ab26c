package com.zalviren.tir.step.check;

public class AssertionStep {
}
