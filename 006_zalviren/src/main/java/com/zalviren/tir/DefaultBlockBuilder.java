package com.zalviren.tir;

public class DefaultBlockBuilder {
}
