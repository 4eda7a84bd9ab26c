package com.zalviren.tir.steps.expr.answer;

public class DoNothingAnswer {
}
