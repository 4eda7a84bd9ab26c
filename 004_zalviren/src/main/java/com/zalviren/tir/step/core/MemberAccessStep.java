package com.zalviren.tir.step.core;

public class MemberAccessStep {
}
