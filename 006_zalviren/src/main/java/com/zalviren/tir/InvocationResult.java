package com.zalviren.tir;

public class InvocationResult {
}
