package com.zalviren.tir;

public interface Attribute {
}
