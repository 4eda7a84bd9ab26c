package com.zalviren.tir.steps.creation;

public class InstanceCreationStep {
}
