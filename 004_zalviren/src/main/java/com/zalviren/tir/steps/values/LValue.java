package com.zalviren.tir.steps.values;

public class LValue {
}
