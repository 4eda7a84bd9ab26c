package com.zalviren.tir.incompleteness;

public class IncompletenessState {
}
