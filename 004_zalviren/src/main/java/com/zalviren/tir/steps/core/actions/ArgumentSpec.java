package com.zalviren.tir.steps.core.actions;

public class ArgumentSpec {
}
