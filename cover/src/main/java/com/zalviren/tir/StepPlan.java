package com.zalviren.tir;

public class StepPlan {
}
