package com.zalviren.tir.steps.arrays;

public class VarargsArrayStep {
}
