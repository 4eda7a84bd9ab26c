package com.zalviren.tir;

public class StepChain {
}
