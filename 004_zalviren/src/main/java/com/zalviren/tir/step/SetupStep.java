package com.zalviren.tir.step;

public class SetupStep {
}
