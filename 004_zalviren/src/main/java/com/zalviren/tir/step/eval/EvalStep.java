package com.zalviren.tir.step.eval;

public class EvalStep {
}
