package com.zalviren.tir.environment.creation;

public class ExecutionEnvironment {
}
