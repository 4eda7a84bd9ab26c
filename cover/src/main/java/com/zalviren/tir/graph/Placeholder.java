package com.zalviren.tir.graph;

public class Placeholder {
}
