package com.zalviren.tir.execution;

public class TirExecutor {
}
