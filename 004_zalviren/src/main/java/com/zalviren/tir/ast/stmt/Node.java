package com.zalviren.tir.ast.stmt;

public class Node {
}
