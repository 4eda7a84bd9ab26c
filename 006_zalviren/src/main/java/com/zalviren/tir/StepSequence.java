package com.zalviren.tir;

public class StepSequence {
}
