package com.zalviren.tir.step.check;

public class BigNumberStep {
}
