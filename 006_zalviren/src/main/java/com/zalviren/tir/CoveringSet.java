package com.zalviren.tir;

public class CoveringSet {
}
