package com.zalviren.tir.blocks.keys;

/**
 * Names the value of a block. Two blocks of the same key compute the same value; the references of
 * steps are the keys.
 */
public interface BlockKey {
}
