package com.zalviren.tir.statements.values;

public interface Variable {
}
