package com.zalviren.tir.steps.creation;

public class ArrayCreationStep {
}
