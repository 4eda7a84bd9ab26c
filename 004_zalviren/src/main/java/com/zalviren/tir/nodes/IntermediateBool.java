package com.zalviren.tir.nodes;

public class IntermediateBool {
}
