package com.zalviren.tir.steps.base;

public class AbstractInvoke {
}
