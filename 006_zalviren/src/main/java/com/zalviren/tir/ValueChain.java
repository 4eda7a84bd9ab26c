package com.zalviren.tir;

public class ValueChain {
}
