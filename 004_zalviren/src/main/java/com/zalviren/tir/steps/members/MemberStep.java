package com.zalviren.tir.steps.members;

public class MemberStep {
}
