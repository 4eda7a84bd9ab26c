package com.zalviren.tir.code.statement.mapping;

public class VariableMapping {
}
