package com.zalviren.tir.execution;

public class ExecutionOutcome {
}
