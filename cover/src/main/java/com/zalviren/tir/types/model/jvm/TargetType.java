package com.zalviren.tir.types.model.jvm;

public class TargetType {
}
