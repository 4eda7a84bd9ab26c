package com.zalviren.tir.analysis;

public class DeterminismChecker {
}
