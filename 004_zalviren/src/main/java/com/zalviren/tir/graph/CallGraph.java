package com.zalviren.tir.graph;

public class CallGraph {
}
