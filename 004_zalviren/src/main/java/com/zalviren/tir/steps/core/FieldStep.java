package com.zalviren.tir.steps.core;

public class FieldStep {
}
