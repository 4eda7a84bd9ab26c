package com.zalviren.tir.steps;

public class LiteralStep {
}
