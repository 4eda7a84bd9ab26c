package com.zalviren.tir.execution.validation;

public class ExpressionValidator {
}
