package com.zalviren.tir.nodes.base;

public class TirNode {
}
