package com.zalviren.tir.steps.statements;

public class ActStep {
}
