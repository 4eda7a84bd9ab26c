package com.zalviren.tir.types.model.jvm;

public class MatcherType {
}
