package com.zalviren.tir.program.execution;

public class ExecutableUnit {
}
