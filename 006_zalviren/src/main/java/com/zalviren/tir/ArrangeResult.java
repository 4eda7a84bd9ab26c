package com.zalviren.tir;

public class ArrangeResult {
}
