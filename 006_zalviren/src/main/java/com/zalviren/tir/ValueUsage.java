package com.zalviren.tir;

public class ValueUsage {
}
