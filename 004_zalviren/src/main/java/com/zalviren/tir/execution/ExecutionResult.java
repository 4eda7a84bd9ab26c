package com.zalviren.tir.execution;

public class ExecutionResult {
}
