package com.zalviren.tir.steps.act.results;

public class ActResult {
}
