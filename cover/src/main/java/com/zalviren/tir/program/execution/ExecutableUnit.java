package com.zalviren.tir.program.execution;

import com.zalviren.tir.steps.values.LValue;

/** The object of a test that the steps of a dependency injection act on. */
public interface ExecutableUnit extends LValue {
}
