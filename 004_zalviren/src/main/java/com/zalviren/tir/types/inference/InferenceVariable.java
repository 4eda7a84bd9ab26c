package com.zalviren.tir.types.inference;

public class InferenceVariable {
}
