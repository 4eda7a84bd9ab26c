package com.zalviren.tir.nodes.arrays;

public class ArrayDeclaration {
}
