package com.zalviren.tir.flow.graph;

public class Label {
}
