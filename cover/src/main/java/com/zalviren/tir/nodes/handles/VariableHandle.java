package com.zalviren.tir.nodes.handles;

public class VariableHandle {
}
