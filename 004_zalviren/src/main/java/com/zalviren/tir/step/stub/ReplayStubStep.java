package com.zalviren.tir.step.stub;

public class ReplayStubStep {
}
