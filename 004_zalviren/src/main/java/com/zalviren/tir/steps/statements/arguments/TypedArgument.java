package com.zalviren.tir.steps.statements.arguments;

public class TypedArgument {
}
