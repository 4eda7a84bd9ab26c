package com.zalviren.tir;

public class BlockList {
}
