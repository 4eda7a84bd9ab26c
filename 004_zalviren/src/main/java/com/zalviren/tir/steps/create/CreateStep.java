package com.zalviren.tir.steps.create;

public class CreateStep {
}
