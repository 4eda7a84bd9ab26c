package com.zalviren.tir;

public class BlockFactory {
}
