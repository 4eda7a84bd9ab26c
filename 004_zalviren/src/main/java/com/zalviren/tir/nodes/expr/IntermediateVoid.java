package com.zalviren.tir.nodes.expr;

public class IntermediateVoid {
}
