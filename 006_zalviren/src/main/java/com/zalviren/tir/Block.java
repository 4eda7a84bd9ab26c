package com.zalviren.tir;

public interface Block {
}
