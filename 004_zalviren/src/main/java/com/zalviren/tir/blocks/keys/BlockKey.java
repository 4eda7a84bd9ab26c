package com.zalviren.tir.blocks.keys;

public interface BlockKey {
}
