package com.zalviren.tir;

public class StepFactory {
}
