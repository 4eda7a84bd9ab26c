package com.zalviren.tir;

public class UsageIndex {
}
