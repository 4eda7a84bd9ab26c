package com.zalviren.tir.model.step;

public class AssertStep {
}
